package com.conviva.instrumentation.tracker.example

import android.widget.Button
import com.conviva.instrumentation.tracker.EventBroadcaster
import com.conviva.instrumentation.tracker.OkHttp3Instrumentation
import com.conviva.instrumentation.tracker.UrlConnectionInstrumentation
import com.conviva.instrumentation.tracker.ViewInstrumentation
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host app's part, with Robolectric as the Android host: registers a callback that prints each event,
 * makes the calls that an app's instrumented bytecode makes, and clicks a button.
 * Run it with: mvn -B -q test -Dtest=TrackerExample
 */
@RunWith(RobolectricTestRunner::class)
class TrackerExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Events go only to the registered callback, so register before the first call.
        EventBroadcaster.register(app) { action, data -> println("$action $data") }
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("hello"))
        // MockWebServer serves responses in the order they were enqueued, whatever the path.
        // /hello gets "hello" and /api gets the JSON.
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"ok":true}"""))
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val base = "http://127.0.0.1:${server.port}"

        // url.openConnection(), as instrumented
        val conn = UrlConnectionInstrumentation.instrument(URL("$base/hello").openConnection()) as HttpURLConnection
        // Reading the stream drives the request and its report.
        conn.inputStream.use { it.readBytes() }

        // new OkHttpClient(), as instrumented
        val client = OkHttp3Instrumentation.instrumentOkHttpClient(OkHttpClient())
        // Closing the response releases its connection.
        client.newCall(Request.Builder().url("$base/api").build()).execute().close()

        // a click listener's onClick(view), as instrumented
        ViewInstrumentation.onClick(Button(app).apply { id = android.R.id.button1; text = "Play" })

        server.shutdown()
        // Unregister so that events from later work are not printed.
        EventBroadcaster.unRegister()
    }
}
