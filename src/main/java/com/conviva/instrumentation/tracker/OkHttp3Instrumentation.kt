/*
 * Times each call made by an OkHttp client and reports it as a network event.
 * instrumentOkHttpClient rebuilds a client with one shared interceptor. That interceptor starts a
 * Timer, proceeds with the chain and passes the request, the response or the failure message, and
 * the timer to parseRequestResponseAndBroadcast. That method stops the timer and gathers the URL,
 * method, status, headers and, when enabled and small enough, text or JSON bodies. It then filters
 * them under the NetworkRequestConfig lock and broadcasts the result, printing and swallowing its
 * own errors.
 */
package com.conviva.instrumentation.tracker

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import java.util.Locale

class OkHttp3Instrumentation {
    companion object {
        val TAG: String = OkHttp3Instrumentation::class.java.simpleName
        const val stopCollectingExtraInformation = true

        /**
         * Builds a new client from the given one with the shared interceptor appended; if building
         * throws, the original client is returned, so callers always get a usable client.
         */
        @JvmStatic
        fun instrumentOkHttpClient(client: OkHttpClient): OkHttpClient {
            return try {
                client.newBuilder()
                    .also {
                        // Removing first stops the interceptor from being added twice when an
                        // already instrumented client is passed in again, since the same instance
                        // is used every time.
                        it.interceptors().remove(convivaNetworkInterceptor)
                        it.interceptors().add(convivaNetworkInterceptor)
                    }.build()
            } catch (e: Exception) {
                e.printStackTrace()
                client
            }
        }

        /**
         * This is an application interceptor shared by every instrumented client; the timer starts
         * before proceed, so the duration covers the whole downstream chain.
         */
        private val convivaNetworkInterceptor = Interceptor { chain ->
            var request: Request? = null
            var timer: Timer? = null
            try {
                request = chain.request()
                timer = Timer()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                var response: Response? = null
                request?.let {
                    response = chain.proceed(request)
                    // The Timer() fallback applies only if the first construction failed, and such
                    // a fresh timer would then measure close to zero.
                    parseRequestResponseAndBroadcast(it, response, timer ?: Timer(), null)
                }

                return@Interceptor response!!
            } catch (e: Exception) {
                e.printStackTrace()
                request?.let {
                    parseRequestResponseAndBroadcast(it, null, timer ?: Timer(), e.message)
                }
                throw e
            }
        }

        @JvmStatic
        fun parseRequestResponseAndBroadcast(
            request: Request,
            response: Response?,
            timer: Timer,
            errorMessage: String?
        ) {
            try {
                // Blocked URLs skip all timing and reporting; the same lock is also held later
                // while the attributes are filtered.
                synchronized(NetworkRequestConfig.getNetworkRequestLock()) {
                    if (NetworkRequestConfig.isBlocked(request.url().toString())) {
                        return
                    }
                }

                // The timer is ended before any body is read, so the peeking further down does not
                // count toward the duration.
                timer.end()

                var targetUrl: String? = null
                var method: String? = null
                var requestBody: String? = null
                var requestSize: Long = 0
                var requestContentType: String? = null
                var responseContentType: String? = null
                var responseStatusCode = 0
                var responseBodySize: Long = 0
                var responseBody: String? = null
                val requestHeaders: HashMap<String, Any> = hashMapOf()
                val responseHeaders: HashMap<String, Any> = hashMapOf()
                var responseText: String? = null

                //region response
                try {
                    if (errorMessage != null) {
                        responseText = errorMessage
                    }
                    response?.let {
                        responseStatusCode = it.code()
                        // contentLength is -1 when the length is unknown, for example for chunked
                        // bodies, and that value fails the 1..MAX_BODY_SIZE_TO_PARSE check, so no
                        // body is captured.
                        responseBodySize = it.body()?.contentLength() ?: 0L
                        responseContentType = it.body()?.contentType()?.toString()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                //endregion

                //region request
                try {
                    targetUrl = request.url().url().toString()
                    method = request.method()

                    requestSize = request.body()?.contentLength() ?: 0L
                    requestContentType = request.body()?.contentType()?.toString()

                    requestContentType?.let {
                        // A request body is read only when collection is enabled, the type
                        // contains json or text/plain, and the declared length lies between 1 and
                        // MAX_BODY_SIZE_TO_PARSE; a length of 0 or -1 skips it.
                        if (
                            NetworkRequestConfig.RQBCollectionEnabled &&
                            (it.contains("json") || it.contains("text/plain")) &&
                            (requestSize in 1L..Constants.MAX_BODY_SIZE_TO_PARSE)
                        ) {
                            val copy = request.newBuilder().build()
                            copy.body()?.let { body ->
                                val requestBuffer = Buffer()
                                // writeTo serialises the body into an in-memory buffer, which is
                                // then decoded as UTF-8.
                                body.writeTo(requestBuffer)
                                requestBody = requestBuffer.readUtf8()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                //endregion

                try {
                    response?.let {
                        for (i in 0 until it.headers().size()) {
                            // Header names are lowercased so that keys match regardless of case;
                            // when a name repeats, the later value overwrites the earlier one.
                            responseHeaders[it.headers().name(i).lowercase(Locale.getDefault())] =
                                it.headers().value(i)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                responseContentType?.let {
                    if (
                        NetworkRequestConfig.RSBCollectionEnabled &&
                        (it.contains("json") || it.contains("text/plain")) &&
                        (responseBodySize in 1L..Constants.MAX_BODY_SIZE_TO_PARSE)
                    ) {
                        try {
                            // peekBody reads from a copy of the buffered source, so the caller can
                            // still consume the response body afterwards.
                            responseBody = response?.peekBody(Long.MAX_VALUE)?.string()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                try {
                    for (i in 0 until request.headers().size()) {
                        requestHeaders[request.headers().name(i).lowercase(Locale.getDefault())] =
                            request.headers().value(i)
                    }

                    // Headers of the request attached to the response are written over the
                    // original ones, which picks up headers added further down the chain.
                    response?.request()?.headers()?.let { headers ->
                        for (i in 0 until headers.size()) {
                            requestHeaders[headers.name(i).lowercase(Locale.getDefault())] = headers.value(i)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val attributes: HashMap<String, Any> = hashMapOf()
                targetUrl?.let { attributes[Constants.TARGET_URL] = it }
                method?.let { attributes[Constants.METHOD] = it }
                // A duration is reported only when it is positive.
                if (timer.durationInMillis > 0) attributes[Constants.DURATION] =
                    timer.durationInMillis
                if (responseStatusCode >= 0) attributes[Constants.RESPONSE_STATUS_CODE] =
                    responseStatusCode
                requestBody?.let { attributes[Constants.REQUEST_BODY] = it }
                if (requestHeaders.isNotEmpty()) attributes[Constants.REQUEST_HEADERS] =
                    requestHeaders
                responseBody?.let { attributes[Constants.RESPONSE_BODY] = it }
                if (responseHeaders.isNotEmpty()) attributes[Constants.RESPONSE_HEADERS] =
                    responseHeaders

                // collectAttributes runs with the shared lock held, so the collection settings it
                // reads are taken under the same lock as the block check.
                val networkRequestResponse = synchronized(NetworkRequestConfig.getNetworkRequestLock()) {
                    Utils.collectAttributes(attributes, NetworkRequestConfig.getCollectAttr())
                }

                EventBroadcaster.sendBroadCast(
                    EventBroadcaster.NETWORK_EVENT,
                    networkRequestResponse
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
