/*
 * Wraps a URL connection's response stream so that each read, skip or close passes through it
 * while it counts bytes and, for JSON or plain-text responses when body collection is enabled,
 * copies them into an in-memory buffer. Request and response details are gathered into the shared
 * extras map by updateData. On close, or when opening the stream fails, sendEvent adds the status
 * code, duration and captured body. It then filters the map through the configured attribute list
 * and broadcasts it as a network event. sendEvent runs before the buffer is released, so the body
 * is still there to include.
 */
package com.conviva.instrumentation.tracker

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URLConnection
import java.util.Locale
import kotlin.math.max

/**
 * The extras map is filled in place, so the caller's map ends up holding every collected
 * attribute.
 */
class InstrumentedInputStream(
    val urlConn: URLConnection,
    val headers: Map<String, List<String>>,
    val timer: Timer,
    val extras: HashMap<String, Any?>,
) : InputStream() {

    var stream: InputStream? = null
    /**
     * Running total of bytes returned or skipped. Each read adds to it before the body check, so
     * the size limit is tested against the total that includes the current chunk.
     */
    var bytesRead: Long = 0
    /**
     * Becomes null for good the first time a write is refused, so no body is reported after that
     * point.
     */
    var responseBody: ByteArrayOutputStream? = ByteArrayOutputStream(0)
    /**
     * Taken from the response's content-type header in updateData. While it is null, no body is
     * captured.
     */
    var responseContentType: String? = null
    val stopCollectingExtraInformation = true

    init {
        try {
            // If opening the stream throws, the connection's error stream is used instead. The
            // event is still sent with whatever status is available, and then the original
            // exception is rethrown to the caller.
            stream = urlConn.inputStream
        } catch (e: Exception) {
            stream = (urlConn as HttpURLConnection).errorStream
            sendEvent()
            throw e
        }
        updateData()
    }

    override fun read(): Int {
        // sendEvent is handed to wrapWithTryCatch as its handler. The same pattern wraps every
        // stream operation below.
        return wrapWithTryCatch(::sendEvent) {
            val data = stream?.read() ?: UrlConnectionInstrumentation.EOF
            try {
                if (data != UrlConnectionInstrumentation.EOF) {
                    bytesRead++
                }
            } catch (ignored: Exception) {
            }
            // Each single byte read is passed to the body buffer one at a time, using the same
            // size and type checks as the array reads.
            responseBodyWrite(data)
            return@wrapWithTryCatch data
        }
    }

    override fun read(b: ByteArray?): Int {
        return wrapWithTryCatch(::sendEvent) {
            val data = stream?.read(b) ?: UrlConnectionInstrumentation.EOF
            try {
                if (data != UrlConnectionInstrumentation.EOF) {
                    bytesRead += data.toLong()
                }
            } catch (ignored: Exception) {
            }
            // Only the data count actually returned is copied, starting at the caller's offset.
            // Bytes beyond it in the array are left out.
            if (b != null) {
                responseBodyWrite(b, 0, data)
            }
            return@wrapWithTryCatch data
        }
    }

    override fun read(b: ByteArray?, off: Int, len: Int): Int {
        return wrapWithTryCatch(::sendEvent) {
            val data = stream?.read(b, off, len) ?: UrlConnectionInstrumentation.EOF
            try {
                if (data != UrlConnectionInstrumentation.EOF) {
                    bytesRead += data.toLong()
                }
            } catch (ignored: Exception) {
            }
            if (b != null) {
                responseBodyWrite(b, off, data)
            }
            return@wrapWithTryCatch data
        }
    }

    override fun skip(n: Long): Long {
        return wrapWithTryCatch(::sendEvent) {
            // Skipped bytes count toward bytesRead but never reach the body buffer.
            val data = stream?.skip(n) ?: 0L
            try {
                if (data > 0) {
                    bytesRead += data
                }
            } catch (ignored: Exception) {
            }
            return@wrapWithTryCatch data
        }
    }

    override fun available(): Int {
        return wrapWithTryCatch(::sendEvent) {
            return@wrapWithTryCatch stream?.available() ?: 0
        }
    }

    override fun close() {
        wrapWithTryCatch(::sendEvent) {
            return@wrapWithTryCatch stream?.close()
        }
        // The event is sent before cleanupResponseBody so that the captured body can still be read
        // into extras.
        sendEvent()
        cleanupResponseBody()
    }

    override fun mark(readlimit: Int) {
        stream?.mark(readlimit)
    }

    override fun markSupported(): Boolean = stream?.markSupported() ?: false

    override fun reset() {
        wrapWithTryCatch(::sendEvent) {
            stream?.reset()

            // Clears the copied body so the bytes replayed after the reset are not stored twice.
            responseBody?.reset()
        }
    }

    fun updateData() {
        try {
            if (urlConn is HttpURLConnection) {
                // A target URL already present in extras is kept rather than replaced by the
                // connection's URL.
                if (!extras.containsKey(Constants.TARGET_URL)) {
                    val url = urlConn.url
                    extras[Constants.TARGET_URL] = url?.toString()
                }
                if (urlConn.requestMethod != null) {
                    extras[Constants.METHOD] = urlConn.requestMethod
                }
                if (!stopCollectingExtraInformation) {
                    if (!extras.containsKey(Constants.REQUEST_SIZE)) extras[Constants.REQUEST_SIZE] = 0
                    if (urlConn.contentType != null) extras[Constants.CONTENT_TYPE] = urlConn.contentType
                    extras[Constants.REQUEST_TIME_STAMP] = timer.startTimeMillis
                }
                try {
                    val respHeadersBundle = HashMap<String, Any>()
                    val fields: Map<String?, List<String>>? = urlConn.headerFields
                    fields?.let {
                        for (entry: Map.Entry<String?, List<String>> in it) {
                            // The null key holds the status line, and it is not treated as a
                            // header.
                            if (entry.key == null) continue
                            val fieldInLowerCase: String = entry.key!!.lowercase(Locale.getDefault())
                            respHeadersBundle[fieldInLowerCase] =
                                entry.value.toString().substring(1, entry.value.toString().length - 1)
                            // Keys are lowercased first, so "Content-Type" and "content-type" both
                            // match here.
                            if (fieldInLowerCase == "content-type") {
                                val v = respHeadersBundle[fieldInLowerCase]
                                responseContentType = if (v is String) v else null
                            }
                        }
                    }
                    if (respHeadersBundle.isNotEmpty()) {
                        extras[Constants.RESPONSE_HEADERS] = respHeadersBundle
                    }
                } catch (ignore: Exception) {
                    ignore.printStackTrace()
                }
            }
            try {
                val reqHeaderBundle = HashMap<String, Any>()
                for ((key, value) in headers) {
                    val fieldInLowerCase = key.lowercase(Locale.getDefault())
                    // Request header values are flattened the same way as response headers, for
                    // example ["gzip", "br"] becomes "gzip, br".
                    reqHeaderBundle[fieldInLowerCase] = value.toString().substring(1, value.toString().length - 1)
                }
                if (reqHeaderBundle.isNotEmpty()) {
                    extras[Constants.REQUEST_HEADERS] = reqHeaderBundle
                }
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }
    }

    fun sendEvent(eParam: Exception? = null) {
        try {
            // The timer is ended before duration is read, so the event shows the time up to this
            // call.
            timer.end()
            updateData()
            if (urlConn is HttpURLConnection) {
                if (!extras.containsKey(Constants.TARGET_URL)) extras[Constants.TARGET_URL] = urlConn.url.toString()
                try {
                    extras[Constants.RESPONSE_STATUS_CODE] = urlConn.responseCode
                } catch (ignore: Exception) {
                    // A status code of 0 marks a response code that could not be read.
                    extras[Constants.RESPONSE_STATUS_CODE] = 0
                }

                extras[Constants.DURATION] = timer.durationInMillis
                if (!stopCollectingExtraInformation) {
                    try {
                        extras[Constants.RESPONSE_STATUS_TEXT] = urlConn.responseMessage
                    } catch (ignore: Exception) {
                        extras[Constants.RESPONSE_STATUS_TEXT] = ignore.message
                    }
                    extras[Constants.RESPONSE_TIME_STAMP] = timer.endTimeMillis
                    if (!extras.containsKey(Constants.REQUEST_SIZE)) extras[Constants.REQUEST_SIZE] = 0
                    if (!extras.containsKey(Constants.RESPONSE_SIZE)) {
                        extras[Constants.RESPONSE_SIZE] = max(bytesRead, 0L)
                    }
                }
                try {
                    if (null != responseBody) {
                        if ((responseBody?.size() ?: 0) > 0) {
                            // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                            val responseBodyString = responseBody?.toByteArray()?.let { String(it) }
                            extras[Constants.RESPONSE_BODY] = responseBodyString
                        }
                    }
                } catch (e: Exception) {
                    // Ignore
                }
            }

            // Only the attributes chosen by NetworkRequestConfig.getCollectAttr() are kept for
            // broadcast. Any exception in this method is swallowed, so sending never disturbs the
            // stream's caller.
            val filteredData = Utils.collectAttributes(extras, NetworkRequestConfig.getCollectAttr())
            EventBroadcaster.sendBroadCast(EventBroadcaster.NETWORK_EVENT, filteredData)
        } catch (ignore: Exception) {
        }
    }

    private fun cleanupResponseBody() {
        try {
            if (null != responseBody) {
                responseBody?.close()
                // Setting the buffer to null makes later writes no-ops through the safe calls, and
                // it makes sendEvent skip the body.
                responseBody = null
            }
        } catch (ignored: Exception) {
        }
    }

    private fun isResponseBodyWriteAllowed(): Boolean {
        // Collecting only for JSON or TEXT data
        try {
            if (NetworkRequestConfig.RSBCollectionEnabled) {
                if (urlConn is HttpURLConnection) {
                    responseContentType?.let { contentType ->
                        if (contentType.contains("json") || contentType.contains("text/plain")) {
                            // Capture needs collection enabled, an HTTP connection, and a content
                            // type containing "json" or "text/plain". The total must also be at
                            // least 1 and below MAX_BODY_SIZE_TO_PARSE. For example, with a limit
                            // of 1000, reads of 600 and then 500 bytes give totals of 600 (copied)
                            // and 1100 (refused, buffer dropped).
                            return bytesRead in 1 until Constants.MAX_BODY_SIZE_TO_PARSE
                        }
                    }
                }
            }
            return false
        } catch (ignored: Exception) {
        }
        return false
    }

    private fun responseBodyWrite(b: ByteArray, off: Int, len: Int) {
        if (isResponseBodyWriteAllowed()) {
            try {
                responseBody?.write(b, off, len)
            } catch (ignored: Exception) {
            }
        } else {
            // A refused write throws away everything buffered so far, so only a body that stays
            // fully under the limit is reported.
            cleanupResponseBody()
        }
    }

    private fun responseBodyWrite(b: Int) {
        if (isResponseBodyWriteAllowed()) {
            try {
                responseBody?.write(b)
            } catch (ignored: Exception) {
            }
        } else {
            cleanupResponseBody()
        }
    }
}
