/*
 * Forwards each HttpURLConnection call of the app to one wrapped connection, and adds behaviour
 * only on the stream and request-header paths. The constructor takes a snapshot of the request
 * headers, and each header setter refreshes it, so the input-stream wrapper receives the latest
 * headers set before connecting. The stream getters build fresh wrappers around the same
 * connection and hand them the per-connection timer and extras map, so every wrapper of one
 * connection shares that state. The HTTPS-only calls cast the connection first, so they need it to
 * be an HttpsURLConnection.
 */
package com.conviva.instrumentation.tracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * The delegate behind InstrumentedHttpURLConnection: passes every call through to the app's connection,
 * and wraps its streams so that the request is reported. One Timer and one extras map per connection,
 * shared by its streams.
 */
class InstrumentedHttpURLConnectionImpl {

    /**
     * The app's own connection; every method ends in a call on it, and none replaces it.
     */
    private final HttpURLConnection connection;
    /**
     * Created along with this wrapper and passed to every input stream it builds, so repeated
     * getInputStream calls share one timer.
     */
    private final Timer timer = new Timer();
    /**
     * Passed to both input and output wrappers; this class only hands it on and never reads or
     * writes it.
     */
    private final HashMap<String, Object> extras = new HashMap<>();
    // The request headers the app set, kept as they stood before connecting:
    // the connection refuses getRequestProperties() once connected.
    private Map<String, List<String>> requestHeaders;

    InstrumentedHttpURLConnectionImpl(HttpURLConnection connection) {
        this.connection = connection;
        // On a connection that is already connected this call throws, so no wrapper is made.
        this.requestHeaders = connection.getRequestProperties();
    }

    public InputStream getInputStream() throws IOException {
        // Builds a new wrapper on each call rather than caching one, and passes the header
        // snapshot as it stands now.
        return new InstrumentedInputStream(connection, requestHeaders, timer, extras);
    }

    public OutputStream getOutputStream() throws IOException {
        // Unlike the input wrapper, this one gets neither the timer nor the header snapshot, only
        // the shared extras map.
        return new InstrumentedOutputStream(connection, extras);
    }

    public void setRequestProperty(String key, String value) {
        // Once connected, this throws before the refresh below runs, so the snapshot keeps the
        // last headers set before connecting.
        connection.setRequestProperty(key, value);
        requestHeaders = connection.getRequestProperties();
    }

    public void addRequestProperty(String key, String value) {
        // Adding appends rather than replaces, so re-reading the whole map keeps each value of a
        // repeated key; for example, two Accept values give a list of two.
        connection.addRequestProperty(key, value);
        requestHeaders = connection.getRequestProperties();
    }

    // HTTPS

    private HttpsURLConnection https() {
        // Throws ClassCastException on a plain HTTP connection, so the methods below work only
        // when the URL opened an HTTPS connection.
        return (HttpsURLConnection) connection;
    }

    public String getCipherSuite() {
        // This getter and the certificate and principal getters below read session state, so per
        // HttpsURLConnection they throw IllegalStateException until the connection is established.
        return https().getCipherSuite();
    }

    public HostnameVerifier getHostnameVerifier() {
        return https().getHostnameVerifier();
    }

    public void setHostnameVerifier(HostnameVerifier v) {
        // Per HttpsURLConnection, a null argument is rejected with IllegalArgumentException; the
        // same holds for setSSLSocketFactory below.
        https().setHostnameVerifier(v);
    }

    public Certificate[] getLocalCertificates() {
        return https().getLocalCertificates();
    }

    public Principal getLocalPrincipal() {
        return https().getLocalPrincipal();
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return https().getPeerPrincipal();
    }

    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return https().getServerCertificates();
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return https().getSSLSocketFactory();
    }

    public void setSSLSocketFactory(SSLSocketFactory sf) {
        https().setSSLSocketFactory(sf);
    }

    // Everything else passes straight through

    public void connect() throws IOException {
        // After this, the header setters above throw, and the snapshot stays as it was.
        connection.connect();
    }

    public void disconnect() {
        connection.disconnect();
    }

    public boolean usingProxy() {
        return connection.usingProxy();
    }

    public URL getURL() {
        return connection.getURL();
    }

    public Object getContent() throws IOException {
        return connection.getContent();
    }

    public Object getContent(Class<?>[] classes) throws IOException {
        return connection.getContent(classes);
    }

    public String getContentEncoding() {
        return connection.getContentEncoding();
    }

    public int getContentLength() {
        return connection.getContentLength();
    }

    public long getContentLengthLong() {
        return connection.getContentLengthLong();
    }

    public String getContentType() {
        return connection.getContentType();
    }

    public long getDate() {
        return connection.getDate();
    }

    public long getExpiration() {
        return connection.getExpiration();
    }

    public long getLastModified() {
        return connection.getLastModified();
    }

    public InputStream getErrorStream() {
        // Returned unwrapped, so an error body read here is not passed through the timer or the
        // extras map.
        return connection.getErrorStream();
    }

    public String getHeaderField(int n) {
        return connection.getHeaderField(n);
    }

    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    public String getHeaderFieldKey(int n) {
        return connection.getHeaderFieldKey(n);
    }

    public long getHeaderFieldDate(String name, long defaultValue) {
        return connection.getHeaderFieldDate(name, defaultValue);
    }

    public int getHeaderFieldInt(String name, int defaultValue) {
        return connection.getHeaderFieldInt(name, defaultValue);
    }

    public long getHeaderFieldLong(String name, long defaultValue) {
        return connection.getHeaderFieldLong(name, defaultValue);
    }

    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    public Permission getPermission() throws IOException {
        return connection.getPermission();
    }

    public Map<String, List<String>> getRequestProperties() {
        // Reads the live connection rather than the snapshot, so after connecting it throws
        // IllegalStateException even though the stream wrappers still hold the headers.
        return connection.getRequestProperties();
    }

    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    public int getResponseCode() throws IOException {
        // Connects implicitly if the connection is not yet connected, and from then on the header
        // setters throw.
        return connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public void setChunkedStreamingMode(int chunklen) {
        // The streaming modes must be chosen before connecting; the connection throws
        // IllegalStateException otherwise.
        connection.setChunkedStreamingMode(chunklen);
    }

    public void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    public void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    public void setAllowUserInteraction(boolean allowuserinteraction) {
        connection.setAllowUserInteraction(allowuserinteraction);
    }

    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    public boolean getDefaultUseCaches() {
        return connection.getDefaultUseCaches();
    }

    public void setDefaultUseCaches(boolean defaultusecaches) {
        // Changes the default for URLConnections created afterwards, not only this one.
        connection.setDefaultUseCaches(defaultusecaches);
    }

    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    public void setUseCaches(boolean usecaches) {
        connection.setUseCaches(usecaches);
    }

    public boolean getDoInput() {
        return connection.getDoInput();
    }

    public void setDoInput(boolean doinput) {
        connection.setDoInput(doinput);
    }

    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    public void setDoOutput(boolean dooutput) {
        connection.setDoOutput(dooutput);
    }

    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    public void setIfModifiedSince(long ifmodifiedsince) {
        connection.setIfModifiedSince(ifmodifiedsince);
    }

    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        // Like the other setters here, this must be called before connecting to affect this
        // request.
        connection.setInstanceFollowRedirects(followRedirects);
    }
}
