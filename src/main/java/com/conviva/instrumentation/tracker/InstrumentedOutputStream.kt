package com.conviva.instrumentation.tracker

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URLConnection
import java.util.Locale

/** Decorator over OutputStream.  Used by urlConnection.
 *
 * @property urlConn The wrapped URLConnection object
 * @property extras Our payload map we send back
 */

internal class InstrumentedOutputStream(val urlConn: URLConnection, val extras: HashMap<String, Any?>) :
    OutputStream() {
    var bytesWritten = 0L
    var requestBody: ByteArrayOutputStream? = ByteArrayOutputStream()
    val stopCollectingExtraInformation = true // quick switch to stop collecting...

    var stream: OutputStream? = null

    init {
        try {
            // Failing to open the underlying stream still reports a network event, then rethrows
            // so the caller sees the original exception.
            this.stream = this.urlConn.getOutputStream()
        } catch (e: Exception) {
            sendEvent(e)
            throw e
        }
    }


    /** Send an event.  Called when an error happens.
     *
     * @param e1  The error's exception
     */
    private fun sendEvent(e1: Exception) {
        try {
            if (this.urlConn is HttpURLConnection) {
                if (!extras.containsKey(Constants.TARGET_URL))
                    extras[Constants.TARGET_URL] = this.urlConn.url.toString()
                try {
                    // Reading the response code can itself fail after an error, and 0 then stands
                    // for an unknown status.
                    extras[Constants.RESPONSE_STATUS_CODE] = this.urlConn.responseCode
                } catch (e: Exception) {
                    extras[Constants.RESPONSE_STATUS_CODE] = 0
                }
                if (!stopCollectingExtraInformation) {
                    try {
                        extras[Constants.RESPONSE_STATUS_TEXT] = this.urlConn.responseMessage
                    } catch (e: Exception) {
                        extras[Constants.RESPONSE_STATUS_TEXT] = e1.message ?: ""
                    }
                    if (!extras.containsKey(Constants.REQUEST_SIZE)) {
                        extras[Constants.REQUEST_SIZE] = maxOf(bytesWritten, 0)
                    }
                    if (!extras.containsKey(Constants.RESPONSE_SIZE)) {
                        extras[Constants.RESPONSE_SIZE] = 0 // we don't know for sure..
                    }
                }
                try {
                    val headers = this.urlConn.headerFields
                    val newHeaders = HashMap<String, Any>()
                    // Entries with a null key, such as the status line, are skipped.
                    headers?.forEach { (t, u) ->
                        t?.let {
                            // strip the surrounding brackets of the list's string form
                            val uStr = u.toString()
                            // A value list like [gzip, br] prints as "[gzip, br]" and is stored as
                            // "gzip, br". An empty list becomes "".
                            val newVal = uStr.substring(1, uStr.length - 1)
                            // Keys are lowercased so lookups do not depend on the server's header
                            // casing.
                            newHeaders[t.lowercase(Locale.getDefault())] = newVal
                        }
                    }
                    if(newHeaders.isNotEmpty()) { // don't bother if we got no headers
                        extras[Constants.RESPONSE_HEADERS] = newHeaders
                    }
                } catch(e1: Exception) {
                    // Misgivings on heder fields for whatever reason, don't do them.
                }
            }
            // The event is broadcast even when header or status collection failed, carrying
            // whatever extras were gathered.
            EventBroadcaster.sendBroadCast(EventBroadcaster.NETWORK_EVENT, extras)
        } catch (e: Exception) {
            // cannot bother to handl an error here.
        }
    }

    override fun write(b: Int) {
        this.stream?.write(b)
        // The byte is counted before the body check, so the size limit includes this byte.
        this.bytesWritten++

        requestBodyWrite(b) // Try to gather request body
    }

    override fun write(b: ByteArray?) {
        this.stream?.write(b)
        try {
            // A null array counts as zero bytes and is not recorded as body.
            this.bytesWritten += b?.size ?: 0
        } catch (e: Exception) {
            // on concerns
        }
        if (b != null) {
            requestBodyWrite(b, 0, b.size)
        }
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        this.stream?.write(b, off, len)
        try {
            // Only len is counted, not the array size, so just the bytes passed on are tallied.
            this.bytesWritten += len
        } catch (e: Exception) {
            // on concerns
        }
        requestBodyWrite(b, off, len) // If we need data, try to gather it
    }

    override fun flush() {
        this.stream?.flush()
        try {
            requestBody?.flush()
        } catch(e: Exception) {
            // nothing we can do here.
        }
    }

    override fun close() {
        // sendEvent is passed as the handler for errors raised while closing.
        wrapWithTryCatch (::sendEvent) {
            // The underlying stream is closed before the body is recorded.
            this.stream?.close()

            // Record this _after_ the write/close happens.
            try {

                if (!stopCollectingExtraInformation) {
                    this.extras[Constants.REQUEST_SIZE] = maxOf(bytesWritten, 0)
                }
                val requestBodyValue = requestBody
                if (requestBodyValue != null) {
                    if (requestBodyValue.size() > 0)
                        // The body is decoded with the platform default charset. An empty buffer
                        // adds no REQUEST_BODY entry.
                        this.extras[Constants.REQUEST_BODY] = String(requestBodyValue.toByteArray())
                }
            } catch (e: Exception) {
                // on concerns
            }
            // The buffer is released only after its contents are copied into extras.
            cleanupRequestBody()
        }
    } // end close

    /**
     * Avoid memory issues, or consuming too much bandwidth.  Limit the size of the request body we gather to
     * intentional request bodies (JSON, etc.) and less than 10K
     */
    private fun isRequestBodyWriteAllowed(): Boolean {
        // Only HTTP connections whose Content-Type contains "json" or "text/plain" qualify. The
        // running total must also be above 0 and below MAX_BODY_SIZE_TO_PARSE. This is checked on
        // every write, and the total already includes the current chunk.
        try {
            if(!NetworkRequestConfig.RQBCollectionEnabled) {
                return false // extra request body information is disabled
            }
            if (urlConn is HttpURLConnection) {
                if (urlConn.getRequestProperty("Content-Type")?.contains("json") != true
                    && urlConn.getRequestProperty("Content-Type")?.contains("text/plain") != true
                ) {
                    return false
                }
                if (bytesWritten > 0 && bytesWritten < Constants.MAX_BODY_SIZE_TO_PARSE) return true
            }
            return false
        } catch (e: Exception) {
            return false
        }
    }

    /** Individual write methods take their own call here as its easier
     *  to make try/catch work.
     *
     *  @param b Theinput Byte to record
     */
    private fun requestBodyWrite(b: Int) {
        if(isRequestBodyWriteAllowed()) {
            try {
                requestBody?.write(b)
            } catch (e: Exception) {
                // nothing to do here.
            }
        } else {
            // Once a write is refused, the buffer is dropped for good. Later writes find
            // requestBody null and record nothing, even if the check would pass again.
            cleanupRequestBody()
        }
    }

    /** Individual write methods take their own call here as its easier
     *  to make try/catch work.  Also with byte arrays, we have to make sure
     *  we do only allow so much stuff and also be sensitive to off/len so
     *  we don't log spew (we're mindful).
     *
     * @param b ByteArray
     * @param off Offset
     * @param len Size
     */
    private fun requestBodyWrite(b: ByteArray, off: Int, len: Int) {
        if(isRequestBodyWriteAllowed()) {
            try {
                requestBody?.write(b, off, len)
            } catch (e: Exception) {
                // nothing to do here.
            }
        } else {
            cleanupRequestBody()
        }
    }

    /** Release memory.  We either crashed for some reason or there is nothing to write or
     *  etc.  Keep it clean as much as possible but ultimately rely on GC.
     */
    private fun cleanupRequestBody() {
        try {
            val rb = requestBody
            if(rb != null) {
                rb.close()
                // Nulling the field marks body collection as finished for this stream.
                requestBody = null
            }
        } catch(e: Exception) {
            // nothing
        }
    }
}
