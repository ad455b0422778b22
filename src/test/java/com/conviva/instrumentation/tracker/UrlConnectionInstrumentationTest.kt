/*
 * Drives HttpURLConnection and HttpsURLConnection through UrlConnectionInstrumentation against
 * MockWebServer. It checks the network event that each exchange reports: URL, method, status,
 * duration and, when the collect config matches, the named headers and JSON bodies. Further tests
 * cover a 404 that throws, a refused connection reporting status 0, the TLS calls on the HTTPS
 * wrapper, bodies written in pieces, non-JSON bodies left out, and a blocked URL that gets neither
 * wrapper nor event.
 */
package com.conviva.instrumentation.tracker

import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UrlConnectionInstrumentationTest : TrackerTest() {

    /**
     * The cast succeeds because, for these http URLs, instrument returns an HttpURLConnection.
     */
    private fun open(path: String) = UrlConnectionInstrumentation.instrument(url(path).openConnection()) as HttpURLConnection

    @Test
    fun getReportsOneEventWithTheRequestHeadersSetBeforeConnecting() {
        collect("""[{"rqh":["X-App"],"conditions":[{"targetUrl":[["/items","contains"]]}]}]""")
        server.enqueue(MockResponse().setBody("hello"))
        val conn = open("/items")
        // The header is set on the wrapper after instrument but before anything connects. The
        // server check below shows it still goes out, and the event carries it under the
        // lowercased name.
        conn.setRequestProperty("X-App", "demo")
        assertEquals(200, conn.responseCode)
        assertEquals("hello", conn.inputStream.use { String(it.readBytes()) })

        assertEquals("demo", server.takeRequest().getHeader("X-App"))
        val event = networkEvents().single()
        assertEquals(url("/items").toString(), event["targetUrl"])
        assertEquals("GET", event["method"])
        assertEquals(200, event["responseStatusCode"])
        assertTrue(event["duration"] as Float > 0f)
        assertEquals("demo", (event["rqh"] as JSONObject).getString("x-app"))
    }

    @Test
    fun notFoundReportsItsStatusAndRethrows() {
        server.enqueue(MockResponse().setResponseCode(404))
        // A 404 makes getInputStream throw FileNotFoundException, yet one event is still reported
        // with the 404 status.
        assertThrows(FileNotFoundException::class.java) { open("/missing").inputStream }
        assertEquals(404, networkEvents().single()["responseStatusCode"])
    }

    @Test
    fun httpsWrapperKeepsTheTlsCalls() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val tlsServer = MockWebServer()
        tlsServer.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        tlsServer.start(InetAddress.getByName("127.0.0.1"), 0)
        tlsServer.enqueue(MockResponse().setBody("secure"))
        try {
            val target = "https://127.0.0.1:${tlsServer.port}/tls"
            val conn = UrlConnectionInstrumentation.instrument(java.net.URL(target).openConnection()) as HttpsURLConnection
            val factory = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory()
            conn.sslSocketFactory = factory
            assertTrue(conn.sslSocketFactory === factory)
            assertEquals(200, conn.responseCode)
            assertNotNull(conn.cipherSuite)
            assertEquals(certificate.certificate(), conn.serverCertificates[0])
            assertEquals("secure", conn.inputStream.use { String(it.readBytes()) })

            val event = networkEvents().single()
            assertEquals(target, event["targetUrl"])
            assertEquals(200, event["responseStatusCode"])
        } finally {
            tlsServer.shutdown()
        }
    }

    @Test
    fun openStreamReportsTheReadAndGetContentARefusedConnection() {
        server.enqueue(MockResponse().setBody("streamed"))
        assertEquals("streamed", UrlConnectionInstrumentation.openStream(url("/stream")).use { String(it.readBytes()) })
        assertEquals(200, networkEvents().single()["responseStatusCode"])

        events.clear()
        val refused = refusedUrl()
        assertThrows(ConnectException::class.java) { UrlConnectionInstrumentation.getContent(refused) }
        // Any number of events is accepted here as long as there is one, and each must carry the
        // refused URL and status 0.
        assertTrue(networkEvents().isNotEmpty())
        networkEvents().forEach {
            assertEquals(refused.toString(), it["targetUrl"])
            assertEquals(0, it["responseStatusCode"])
        }
    }

    @Test
    fun postInSeveralWritesSendsTheWholeBodyAndCollectsIt() {
        collect("""[{"rqb":["name"],"rsb":["ok"],"conditions":[{"targetUrl":[["/post","contains"]]}]}]""")
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"ok":true,"id":7}"""))
        // The JSON body is written in two parts. The server must receive them joined, and "rqb" is
        // collected from the whole body.
        val response = post("/post", "application/json", """{"name":"bob",""", """"age":3}""")

        assertEquals("""{"ok":true,"id":7}""", response)
        assertEquals("""{"name":"bob","age":3}""", server.takeRequest().body.readUtf8())
        val event = networkEvents().single()
        // Only the configured fields survive: "age" is dropped from the request body and "id" from
        // the response body.
        assertEquals("""{"name":"bob"}""", event["rqb"].toString())
        assertEquals("""{"ok":true}""", event["rsb"].toString())
    }

    @Test
    fun bodiesThatAreNeitherJsonNorTextAreNotCollected() {
        collect("""[{"rqb":["name"],"rsb":["ok"],"conditions":[{"targetUrl":[["/post","contains"]]}]}]""")
        // The config matches as in the previous test, but the octet-stream type on both sides
        // keeps both bodies out of the event, even though they hold JSON text.
        server.enqueue(MockResponse().setHeader("Content-Type", "application/octet-stream").setBody("""{"ok":true}"""))
        post("/post", "application/octet-stream", """{"name":"bob"}""")

        assertEquals("""{"name":"bob"}""", server.takeRequest().body.readUtf8())
        val event = networkEvents().single()
        assertFalse(event.containsKey("rqb"))
        assertFalse(event.containsKey("rsb"))
    }

    @Test
    fun blockedUrlIsNeitherWrappedNorReported() {
        NetworkRequestConfig.setBlockList(listOf("/private"))
        server.enqueue(MockResponse().setBody("x"))
        server.enqueue(MockResponse().setBody("y"))
        val conn = url("/private/a").openConnection()
        // A blocked URL's connection comes back as the same object, unwrapped.
        assertSame(conn, UrlConnectionInstrumentation.instrument(conn))
        conn.getInputStream().close()
        OkHttp3Instrumentation.instrumentOkHttpClient(OkHttpClient())
            .newCall(Request.Builder().url(url("/private/b")).build()).execute().close()
        // Both requests still reach the server; only the reporting is suppressed.
        assertEquals(2, server.requestCount)
        assertTrue(events.isEmpty())
    }

    /**
     * Posts with the given content type, writing each part separately through one output stream,
     * and returns the response body as a string.
     */
    private fun post(path: String, contentType: String, vararg parts: String): String {
        val conn = open(path)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", contentType)
        conn.outputStream.use { out -> parts.forEach { out.write(it.toByteArray()) } }
        return conn.inputStream.use { String(it.readBytes()) }
    }
}
