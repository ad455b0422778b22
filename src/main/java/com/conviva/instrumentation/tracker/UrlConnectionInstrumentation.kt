/*
 * Wraps URLConnection objects and URL open and read calls so HTTP and HTTPS traffic goes through
 * instrumented connection classes, and reports a network event when a call fails. Each public
 * entry point runs its work inside wrapWithTryCatch, which calls sendEvent with the URL on an
 * exception and then rethrows it. openConnection is the shared step. It returns the given
 * connection untouched when the URL is blocked, the type is not HTTP, or wrapping throws.
 */
package com.conviva.instrumentation.tracker

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

import javax.net.ssl.HttpsURLConnection

class UrlConnectionInstrumentation {
    companion object {
        val TAG: String = UrlConnectionInstrumentation::class.java.simpleName
        private const val stopCollectingExtraInformation = true

        @Throws(IOException::class)
        @JvmStatic
        fun instrument(conn: URLConnection) = wrapWithTryCatch(conn.url.toString(), ::sendEvent) {
            openConnection(conn)
        }

        @Throws(IOException::class)
        @JvmStatic
        fun openConnection(conn: URLConnection): URLConnection {
            val url = conn.url
            return try {
                when {
                    // Blocked URLs are checked first, so they are never wrapped, whatever their
                    // connection type.
                    NetworkRequestConfig.isBlocked(url.toString()) -> conn
                    // HTTPS must be tested before HTTP because HttpsURLConnection is a subclass of
                    // HttpURLConnection; swapping the branches would wrap HTTPS connections as
                    // plain HTTP.
                    conn is HttpsURLConnection -> InstrumentedHttpsURLConnection(url, conn)
                    conn is HttpURLConnection -> InstrumentedHttpURLConnection(url, conn)
                    else ->  conn
                }
            } catch (e: Exception) {
                conn
            }
        }

        const val EOF = -1

        @Throws(IOException::class)
        @JvmStatic
        fun openStream(url: URL): InputStream = wrapWithTryCatch(url, ::sendEvent) {
            // The URL is opened through URLWrapper and then passed through openConnection, so
            // reading the stream gets the same wrapping as instrument.
            openConnection(URLWrapper(url).openConnection()).inputStream
        }

        @Throws(IOException::class)
        @JvmStatic
        fun getContent(url: URL): Any? = wrapWithTryCatch(url, ::sendEvent) {
            openConnection(URLWrapper(url).openConnection()).content
        }

        @Throws(IOException::class)
        @JvmStatic
        fun getContent(url: URL, classes: Array<out Class<Any>>?): Any? = wrapWithTryCatch(url, ::sendEvent) {
            openConnection(URLWrapper(url).openConnection()).getContent(classes)
        }
        /**
         * Builds a map with the URL as text, a Timer duration and a status code of 0, then
         * broadcasts it as a network event. Any broadcast error is swallowed, so the caller's
         * original exception is the one rethrown.
         */
        private fun sendEvent(url: Any?, e : Exception?) {
            // Here we are piping the stats about HttpURLConnection network call
            try {
                Timer().apply {
                    end()
                    with(hashMapOf<String, Any?>()) {
                        if (!containsKey(Constants.TARGET_URL)) put(Constants.TARGET_URL, url.toString())
                        put(Constants.DURATION, durationInMillis)
                        if (!containsKey(Constants.RESPONSE_STATUS_CODE)) put(Constants.RESPONSE_STATUS_CODE, 0)
                        EventBroadcaster.sendBroadCast(EventBroadcaster.NETWORK_EVENT, this)
                    }
                }
            } catch (e: Exception) {
                // Broadcasting failures are ignored
            }
        }
    }
}
