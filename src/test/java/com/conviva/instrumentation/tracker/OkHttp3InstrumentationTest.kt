/*
 * Checks that OkHttp calls send one network event each to the callback that TrackerTest registers.
 * It covers a client wrapped by instrumentOkHttpClient and an app Callback wrapped in
 * OkHttp3CallbackInstrumentation. A call that reaches the MockWebServer reports its status. A
 * refused connection reports status 0, and the app still sees the failure, either as a thrown
 * ConnectException or through onFailure.
 */
package com.conviva.instrumentation.tracker

import java.io.IOException
import java.net.ConnectException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OkHttp3InstrumentationTest : TrackerTest() {

    @Test
    fun instrumentedClientReportsACallAndARefusedCall() {
        // The config has only a GET condition, so the event gets "rqh" only because this request's
        // method matches. The header is sent as "X-App" and read back under its lowercased name.
        collect("""[{"rqh":["x-app"],"conditions":[{"method":[["GET","equal"]]}]}]""")
        server.enqueue(MockResponse().setBody("ok"))
        val client = OkHttp3Instrumentation.instrumentOkHttpClient(OkHttpClient())
        client.newCall(Request.Builder().url(url("/ok")).header("X-App", "demo").build()).execute()
            .use { assertEquals("ok", it.body()!!.string()) }

        val event = networkEvents().single()
        assertEquals(url("/ok").toString(), event["targetUrl"])
        assertEquals("GET", event["method"])
        assertEquals(200, event["responseStatusCode"])
        assertEquals("demo", (event["rqh"] as JSONObject).getString("x-app"))

        // Clearing the first event lets single() below assert that the refused call adds exactly
        // one event.
        events.clear()
        assertThrows(ConnectException::class.java) { client.newCall(Request.Builder().url(refusedUrl()).build()).execute() }
        assertEquals(0, networkEvents().single()["responseStatusCode"])
    }

    @Test
    fun callbackReportsAndHandsOnOnResponseAndOnFailure() {
        server.enqueue(MockResponse().setResponseCode(201))
        val handedOn = LinkedBlockingQueue<Any>()
        val appCallback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handedOn.add(e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { handedOn.add(it.code()) }
            }
        }
        val client = OkHttpClient()
        client.newCall(Request.Builder().url(url("/async")).build()).enqueue(OkHttp3CallbackInstrumentation(appCallback, Timer()))
        // poll waits up to ten seconds for the wrapped callback to hand on the response code. The
        // second call is enqueued only after that, which keeps the events in the order asserted at
        // the end.
        assertEquals(201, handedOn.poll(10, SECONDS))
        client.newCall(Request.Builder().url(refusedUrl()).build()).enqueue(OkHttp3CallbackInstrumentation(appCallback, Timer()))
        assertTrue(handedOn.poll(10, SECONDS) is ConnectException)

        assertEquals(listOf(201, 0), networkEvents().map { it["responseStatusCode"] })
    }
}
