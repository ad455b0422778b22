/*
 * Declares, as one interface, the connection members of the platform's URLConnection,
 * HttpURLConnection and HttpsURLConnection classes, with matching names and signatures, so an
 * implementing type can offer the same calls a caller would make on those classes. General members
 * come first, HTTP members such as the request method and response code follow, then the HTTPS
 * members, and the setters for general connection options close the list.
 */
package com.conviva.instrumentation.tracker

import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.security.Permission
import java.security.Principal
import java.security.cert.Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory

/**  An attempt to wrap the HTTPURLConnection object getting returned in memory with something
 *   we can inject ourselves into.
 **/
internal interface InstrumentedURLConnection {
    fun getContentEncoding(): String?
    fun getHeaderField(name: String?): String?
    fun getReadTimeout(): Int
    fun connect()
    fun getUseCaches(): Boolean

    fun getConnectTimeout(): Int
    fun getDate(): Long
    fun getExpiration(): Long
    fun getContent(): Any?
    fun getContent(classes: Array<out Class<*>>?): Any?
    fun getContentLengthLong(): Long
    fun getHeaderFieldInt(name: String?, defaultValue: Int): Int
    fun getIfModifiedSince(): Long
    fun getDoInput(): Boolean
    fun getLastModified(): Long
    fun getDefaultUseCaches(): Boolean
    fun getDoOutput(): Boolean

    fun getRequestProperties(): MutableMap<String?, MutableList<String?>?>
    fun addRequestProperty(key: String?, value: String?)
    /**
     * Keys and values are both nullable, so callers must handle a null key; the output stream
     * wrapper in this document skips null keys when it copies headers into its event.
     */
    fun getHeaderFields(): MutableMap<String?, MutableList<String?>?>
    fun getInputStream(): InputStream
    fun getAllowUserInteraction(): Boolean

    fun getURL(): URL
    fun setRequestProperty(key: String?, value: String?)
    fun getContentLength(): Int
    fun getContentType(): String?
    fun getRequestProperty(key: String?): String?
    fun getOutputStream(): OutputStream
    fun getHeaderFieldLong(name: String?, defaultValue: Long): Long

    /**
     * Positional lookup that pairs with getHeaderFieldKey, where the same index n gives the name
     * of the header whose value this returns.
     */
    fun getHeaderField(n: Int): String?
    fun usingProxy(): Boolean
    fun getHeaderFieldKey(n: Int): String?
    fun getInstanceFollowRedirects(): Boolean
    fun getHeaderFieldDate(name: String?, defaultValue: Long): Long
    fun setChunkedStreamingMode(chunklen: Int)
    fun getPermission(): Permission
    fun getRequestMethod(): String
    fun setRequestMethod(method: String?)
    fun getErrorStream(): InputStream?
    fun getResponseMessage(): String?
    fun setFixedLengthStreamingMode(contentLength: Int)
    /**
     * Overloads the Int version so a content length beyond the Int range can be declared.
     */
    fun setFixedLengthStreamingMode(contentLength: Long)
    fun disconnect()
    /**
     * The output stream wrapper in this document reads the response code when it reports an error,
     * storing 0 if the call throws.
     */
    fun getResponseCode(): Int

    // HTTPS
    fun getLocalPrincipal(): Principal?
    fun getHostnameVerifier(): HostnameVerifier
    fun setHostnameVerifier(v: HostnameVerifier?)
    fun setSSLSocketFactory(sf: SSLSocketFactory?)
    fun getPeerPrincipal(): Principal
    fun getCipherSuite(): String
    fun getLocalCertificates(): Array<Certificate?>
    fun getSSLSocketFactory(): SSLSocketFactory
    fun getServerCertificates(): Array<Certificate?>


    /**
     * Each setter here matches a getter declared above, such as setConnectTimeout with
     * getConnectTimeout.
     */
    fun setAllowUserInteraction(allowuserinteraction: Boolean)
    fun setConnectTimeout(timeout: Int)
    fun setDefaultUseCaches(defaultusecaches: Boolean)
    fun setDoInput(doinput: Boolean)
    fun setDoOutput(dooutput: Boolean)
    fun setIfModifiedSince(ifmodifiedsince: Long)
    fun setInstanceFollowRedirects(followRedirects: Boolean)
    fun setReadTimeout(timeout: Int)
    fun setUseCaches(usecaches: Boolean)


}
