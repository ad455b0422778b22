/*
 * Wraps an existing HttpURLConnection so callers can use it as an ordinary HttpURLConnection,
 * while every call passes through one InstrumentedHttpURLConnectionImpl built around the wrapped
 * connection. Each override forwards straight to that delegate, and property-style getters and
 * setters map onto the delegate's properties. Connection state therefore lives in the delegate
 * rather than in this object's inherited fields. Callers keep the usual HttpURLConnection order:
 * first set the method, headers, timeouts and streaming mode, then connect or open the output
 * stream, and only then read the response.
 */
package com.conviva.instrumentation.tracker

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.security.Permission
import java.security.Principal
import java.security.cert.Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory

internal class InstrumentedHttpURLConnection(
        url: URL, urlc: HttpURLConnection
) : HttpURLConnection(url), InstrumentedURLConnection {

    /**
     * Created once per wrapper from the connection passed in; it is the only place this class
     * keeps connection state.
     */
    private val delegate = InstrumentedHttpURLConnectionImpl(urlc)

    /**
     * HttpURLConnection declares no TLS accessors such as getCipherSuite, so this group of
     * overrides must come from InstrumentedURLConnection. Each one returns whatever the delegate
     * reports, and the setters for the hostname verifier and socket factory pass nulls through
     * unchanged.
     */
    override fun getCipherSuite(): String {
        return delegate.cipherSuite
    }

    override fun getHostnameVerifier(): HostnameVerifier {
        return delegate.hostnameVerifier
    }

    override fun getLocalCertificates(): Array<Certificate?> {
        return delegate.localCertificates
    }

    override fun getLocalPrincipal(): Principal? {
        return delegate.localPrincipal
    }

    override fun getPeerPrincipal(): Principal {
        return delegate.peerPrincipal
    }

    override fun getSSLSocketFactory(): SSLSocketFactory {
        return delegate.sslSocketFactory
    }

    override fun getServerCertificates(): Array<Certificate?> {
        return delegate.serverCertificates
    }

    override fun setHostnameVerifier(v: HostnameVerifier?) {
        delegate.setHostnameVerifier(v)
    }

    override fun setSSLSocketFactory(sf: SSLSocketFactory?) {
        delegate.setSSLSocketFactory(sf)
    }

    override fun addRequestProperty(key: String?, value: String?) {
        delegate.addRequestProperty(key, value)
    }

    /**
     * No catch is placed here, so any IOException from the delegate's connect reaches the caller
     * unchanged.
     */
    @Throws(IOException::class)
    override fun connect() {
        delegate.connect()
    }

    override fun disconnect() {
        delegate.disconnect()
    }

    override fun getAllowUserInteraction(): Boolean {
        return delegate.allowUserInteraction
    }

    override fun getConnectTimeout(): Int {
        return delegate.connectTimeout
    }

    @Throws(IOException::class)
    override fun getContent(): Any? {
        return delegate.content
    }

    @Throws(IOException::class)
    override fun getContent(classes: Array<out Class<*>>?): Any? {
        return delegate.getContent(classes)
    }

    override fun getContentEncoding(): String? {
        return delegate.contentEncoding
    }

    override fun getContentLength(): Int {
        return delegate.contentLength
    }

    /**
     * Forwarded separately from getContentLength because an Int cannot hold every length: a
     * 3,000,000,000-byte body exceeds Int.MAX_VALUE of 2,147,483,647, so only this Long form can
     * report it.
     */
    override fun getContentLengthLong(): Long {
        return delegate.getContentLengthLong()
    }

    override fun getContentType(): String? {
        return delegate.contentType
    }

    override fun getDate(): Long {
        return delegate.date
    }

    override fun getDefaultUseCaches(): Boolean {
        return delegate.defaultUseCaches
    }

    override fun getDoInput(): Boolean {
        return delegate.doInput
    }

    override fun getDoOutput(): Boolean {
        return delegate.doOutput
    }

    override fun getErrorStream(): InputStream? {
        return delegate.errorStream
    }

    override fun getExpiration(): Long {
        return delegate.expiration
    }

    override fun getHeaderField(n: Int): String? {
        return delegate.getHeaderField(n)
    }

    override fun getHeaderField(name: String?): String? {
        return delegate.getHeaderField(name)
    }

    /**
     * Under the URLConnection contract, defaultValue is returned when the header is absent or
     * cannot be parsed; here and in the Int and Long variants below it is passed to the delegate
     * as given.
     */
    override fun getHeaderFieldDate(name: String?, defaultValue: Long): Long {
        return delegate.getHeaderFieldDate(name, defaultValue)
    }

    override fun getHeaderFieldInt(name: String?, defaultValue: Int): Int {
        return delegate.getHeaderFieldInt(name, defaultValue)
    }

    override fun getHeaderFieldKey(n: Int): String? {
        return delegate.getHeaderFieldKey(n)
    }

    override fun getHeaderFieldLong(name: String?, defaultValue: Long): Long {
        return delegate.getHeaderFieldLong(name, defaultValue)
    }

    override fun getHeaderFields(): MutableMap<String?, MutableList<String?>?> {
        return delegate.headerFields
    }

    override fun getIfModifiedSince(): Long {
        return delegate.ifModifiedSince
    }

    /**
     * An IOException raised by the delegate while reading the response propagates to the caller,
     * as it does for getResponseCode and getResponseMessage below.
     */
    @Throws(IOException::class)
    override fun getInputStream(): InputStream {
        return delegate.inputStream
    }

    override fun getInstanceFollowRedirects(): Boolean {
        return delegate.instanceFollowRedirects
    }

    override fun getLastModified(): Long {
        return delegate.lastModified
    }

    @Throws(IOException::class)
    override fun getOutputStream(): OutputStream {
        return delegate.outputStream
    }

    @Throws(IOException::class)
    override fun getPermission(): Permission {
        return delegate.permission
    }

    override fun getReadTimeout(): Int {
        return delegate.readTimeout
    }

    override fun getRequestMethod(): String {
        return delegate.requestMethod
    }

    override fun getRequestProperties(): MutableMap<String?, MutableList<String?>?> {
        return delegate.requestProperties
    }

    override fun getRequestProperty(key: String?): String? {
        return delegate.getRequestProperty(key)
    }

    @Throws(IOException::class)
    override fun getResponseCode(): Int {
        return delegate.responseCode
    }

    @Throws(IOException::class)
    override fun getResponseMessage(): String? {
        return delegate.responseMessage
    }

    /**
     * Returns the delegate's URL rather than the url handed to the superclass constructor, so
     * callers see what the delegate reports.
     */
    override fun getURL(): URL {
        return delegate.url
    }

    override fun getUseCaches(): Boolean {
        return delegate.useCaches
    }

    override fun setAllowUserInteraction(allowuserinteraction: Boolean) {
        delegate.allowUserInteraction = allowuserinteraction
    }

    /**
     * Per HttpURLConnection, chunked and fixed-length streaming modes must be chosen before
     * connecting; the explicit return only hands back the delegate's Unit result.
     */
    override fun setChunkedStreamingMode(chunklen: Int) {
        return delegate.setChunkedStreamingMode(chunklen)
    }

    override fun setConnectTimeout(timeout: Int) {
        delegate.connectTimeout = timeout
    }

    override fun setDefaultUseCaches(defaultusecaches: Boolean) {
        delegate.defaultUseCaches = defaultusecaches
    }

    override fun setDoInput(doinput: Boolean) {
        delegate.doInput = doinput
    }

    override fun setDoOutput(dooutput: Boolean) {
        delegate.doOutput = dooutput
    }

    /**
     * Both the Int and Long overloads are forwarded, so whichever one the caller picks reaches the
     * delegate rather than the inherited implementation.
     */
    override fun setFixedLengthStreamingMode(contentLength: Int) {
        return delegate.setFixedLengthStreamingMode(contentLength)
    }

    override fun setFixedLengthStreamingMode(contentLength: Long) {
        return delegate.setFixedLengthStreamingMode(contentLength)
    }

    override fun setIfModifiedSince(ifmodifiedsince: Long) {
        delegate.ifModifiedSince = ifmodifiedsince
    }

    override fun setInstanceFollowRedirects(followRedirects: Boolean) {
        delegate.instanceFollowRedirects = followRedirects
    }

    override fun setReadTimeout(timeout: Int) {
        delegate.readTimeout = timeout
    }

    /**
     * HttpURLConnection raises ProtocolException for an invalid method or one set after
     * connecting; any such exception from the delegate reaches the caller.
     */
    @Throws(ProtocolException::class)
    override fun setRequestMethod(method: String?) {
        delegate.requestMethod = method
    }

    override fun setRequestProperty(key: String?, value: String?) {
        delegate.setRequestProperty(key, value)
    }

    override fun setUseCaches(usecaches: Boolean) {
        delegate.useCaches = usecaches
    }

    override fun usingProxy(): Boolean {
        return delegate.usingProxy()
    }
}
