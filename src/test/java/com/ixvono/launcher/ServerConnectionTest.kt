/*
 * Tests the headset's WebSocket link to the server: the request it connects with, the pong reply,
 * reconnecting after a drop, close handling that depends on the reason, and server lookup by
 * discovery unless a fixed IP is set. setUp resets the process-wide singletons and sets the device
 * id before any boot. boot() starts the service and registers closeCounter, so closings counts how
 * often listeners were told of a close. Every test calls boot, because tearDown destroys the
 * service it creates.
 */
package com.ixvono.launcher

import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.HeadsetRun
import stubs.LauncherServerStandIn

@RunWith(RobolectricTestRunner::class)
class ServerConnectionTest {
    private lateinit var service: BackgroundService
    /**
     * Number of onConnectionClosed calls the service's listener made to closeCounter.
     */
    private var closings = 0
    private val closeCounter = object : WebSocketEventListener {
        override fun onReceiveMessage(command: String, data: String) {}

        override fun onConnectionClosed() {
            closings++
        }
    }

    @Before
    fun setUp() {
        TestSupport.freshProcess()
        ConfigManager.setDeviceId("headset-1")
    }

    @After
    fun tearDown() {
        service.onDestroy()
    }

    private fun boot(): HeroWebSocketListener {
        service = HeadsetRun.boot(RuntimeEnvironment.getApplication())
        return service.socketListener.apply { addEventListener(closeCounter) }
    }

    @Test
    fun connectsWithTheDeviceIdAnswersPingsAndReconnectsAfterAClose() {
        val opened = LinkedBlockingQueue<WebSocket>()
        val heard = LinkedBlockingQueue<String>()
        val serverSide = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened += webSocket
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                heard += text
            }
        }
        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse.Builder().webSocketUpgrade(serverSide).build()) }
            server.start()
            // Points the config at the mock server before boot, so the first connect goes there.
            ConfigManager.updateServerInfo("127.0.0.1", server.port)

            val socket = boot()

            // The first request carries the device id set in setUp and the client type as query
            // parameters.
            assertEquals("/?deviceId=headset-1&clientType=backgroundService", server.takeRequest().target)
            assertTrue(TestSupport.pumpUntil { socket.connectionStatus == "Connected" })
            val connection = opened.poll(5, TimeUnit.SECONDS)!!
            connection.send("ping")
            // Each poll waits up to 5 seconds and a null ends the sequence, so any() fails if no
            // pong arrives; other messages are skipped.
            assertTrue(generateSequence { heard.poll(5, TimeUnit.SECONDS) }.any { it == "pong" })

            // Dropping the socket tells listeners of one close, and the service then connects
            // again, using the second queued upgrade response.
            socket.webSocket!!.cancel()
            assertTrue(TestSupport.pumpUntil { closings == 1 })
            assertNotNull(server.takeRequest(5, TimeUnit.SECONDS))
            assertTrue(TestSupport.pumpUntil { socket.connectionStatus == "Connected" })
        }
    }

    @Test
    fun aCloseForReconnectingKeepsTheListenersUntold() {
        val socket = boot()
        // A WebSocket proxy whose calls all return false. It lets onClosed be fed a socket the
        // listener holds as its current one, without any network.
        val anySocket = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebSocket::class.java)) { _, _, _ -> false } as WebSocket
        socket.webSocket = anySocket

        // The reason "Reconnecting" sets the status to Disconnected without telling listeners; any
        // other reason, as below, also tells them.
        socket.onClosed(anySocket, 1000, "Reconnecting")
        assertEquals("Disconnected" to 0, socket.connectionStatus to closings)
        socket.onClosed(anySocket, 1000, "Server closing")
        assertEquals("Disconnected" to 1, socket.connectionStatus to closings)
    }

    @Test
    fun withoutAConfigTheServiceFindsTheServerByDiscoveryAndConnects() {
        LauncherServerStandIn(File("map.zip"), File("uploads")).start().answerDiscovery().use { server ->
            File(TestSupport.configDir(), "Config.json.bak").writeText("""{"serverIp":"","venue":"hall 2"}""")

            boot()

            // Discovery and connecting can take longer, hence 20 seconds.
            assertTrue(TestSupport.pumpUntil(seconds = 20) { server.headset != null })
            val config = JSONObject(File(TestSupport.configDir(), "Config.json").readText())
            assertEquals(listOf("127.0.0.1", server.port, "hall 2"), listOf(config["serverIp"], config["webSocketPort"], config["venue"]))
            // Once the server is found, the multicast discovery client stops.
            assertTrue(TestSupport.pumpUntil { "Stopping multicast discovery client" in TestSupport.log() })
        }
    }

    @Test
    fun withAFixedIpNoDiscoveryIsSent() {
        // A fixed IP with port 1; the test checks only the log, not a connection.
        File(TestSupport.configDir(), "Config.json").writeText("""{"serverIp":"127.0.0.1","webSocketPort":1,"useFixedIp":true}""")

        boot()

        assertTrue(TestSupport.pumpUntil { "Fixed IP is enabled, cancelling discovery" in TestSupport.log() })
        // No discovery request may be logged at all.
        assertFalse(TestSupport.log().any { it.startsWith("Sending discovery request") })
    }
}
