package com.conviva.instrumentation.tracker

import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A registered callback that keeps every event, and a MockWebServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class TrackerTest {
    val server = MockWebServer()
    /**
     * Copy-on-write because OkHttp's async callbacks may add events on another thread while the
     * test thread reads them.
     */
    val events = CopyOnWriteArrayList<Pair<String, HashMap<String, Any?>>>()

    @Before
    fun registerAndStart() {
        NetworkRequestConfig.setBlockList(emptyList())
        NetworkRequestConfig.setCollectAttr(JSONArray())
        EventBroadcaster.register(RuntimeEnvironment.getApplication()) { action, data -> events.add(action to data) }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun unRegisterAndStop() {
        EventBroadcaster.unRegister()
        server.shutdown()
    }

    fun url(path: String) = URL("http://127.0.0.1:${server.port}$path")

    /**
     * Binds a free local port and closes it at once, so connecting there is expected to be
     * refused.
     */
    fun refusedUrl() = URL("http://127.0.0.1:${ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }}/")

    fun networkEvents() = events.filter { it.first == EventBroadcaster.NETWORK_EVENT }.map { it.second }

    fun collect(config: String) = NetworkRequestConfig.setCollectAttr(JSONArray(config))
}
