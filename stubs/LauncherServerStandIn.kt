/*
 * Stand-in for the launcher's server (a server that commands headsets, not rebuilt here). On one
 * loopback port it takes the headset's websocket, prints what the headset sends and sends the
 * commands it is given; it serves GET /picoLBE/mapHash and /picoLBE/map from a map file and saves
 * POST /picoLBE/map-export into a folder. It answers HZ_DISCOVERY_REQUEST datagrams on UDP port
 * 14006 with an HZ_DISCOVERY_RESPONSE naming its address and port.
 *
 * Run: LauncherServerStandIn PORT MAP_FILE UPLOAD_DIR, then type "command data" lines.
 */
package stubs

import com.google.gson.JsonObject
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer

/**
 * Every HTTP request to a path other than the three map paths is upgraded to a websocket, and
 * socketListener keeps only the latest opened socket in headset, which send uses and close shuts
 * with code 1000 after the discovery socket. main calls start before answerDiscovery, so the
 * discovery reply carries the port the server bound. The discovery thread ends when receive fails,
 * as closing its socket makes it. A stdin line "cmd x y" sends command cmd with data "x y"; lines
 * of only spaces are skipped, and end of input closes everything.
 */
class LauncherServerStandIn(private val mapFile: File, private val uploadDir: File) : AutoCloseable {
    private val server = MockWebServer()
    private var discovery: DatagramSocket? = null

    /** Each text the headset has sent, in order. */
    val received = LinkedBlockingQueue<String>()

    @Volatile
    var headset: WebSocket? = null

    val port: Int get() = server.port

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            headset = webSocket
            println("headset connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            println("from headset: $text")
            received += text
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            println("headset closed: $code $reason")
        }
    }

    fun start(port: Int = 0): LauncherServerStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
                "/picoLBE/mapHash" -> MockResponse.Builder().body(md5(mapFile.readBytes())).build()
                "/picoLBE/map" -> MockResponse.Builder().body(Buffer().write(mapFile.readBytes())).build()
                "/picoLBE/map-export" -> {
                    val saved = File(uploadDir.apply { mkdirs() }, "map_export_${System.currentTimeMillis()}.zip")
                    saved.writeBytes(request.body?.toByteArray() ?: ByteArray(0))
                    println("map export saved to $saved")
                    MockResponse.Builder().code(200).build()
                }
                else -> {
                    println("headset asks for ${request.target}")
                    MockResponse.Builder().webSocketUpgrade(socketListener).build()
                }
            }
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        return this
    }

    /** Answers discovery requests on UDP port 14006 until closed. */
    fun answerDiscovery(): LauncherServerStandIn {
        val socket = DatagramSocket(14006, InetAddress.getLoopbackAddress())
        discovery = socket
        Thread {
            val buffer = ByteArray(1024)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { socket.receive(packet) }.onFailure { return@Thread }
                val request = String(packet.data, 0, packet.length)
                println("discovery request: $request")
                if (!request.contains("\"HZ_DISCOVERY_REQUEST\"")) continue
                val reply = JsonObject().apply {
                    addProperty("type", "HZ_DISCOVERY_RESPONSE")
                    add("serverInfo", JsonObject().apply {
                        addProperty("ip", socket.localAddress.hostAddress)
                        addProperty("port", port)
                    })
                }.toString().toByteArray()
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }.apply { isDaemon = true }.start()
        return this
    }

    fun send(command: String, data: String) {
        val message = JsonObject().apply {
            addProperty("command", command)
            addProperty("data", data)
        }.toString()
        println("to headset: $message")
        headset?.send(message) ?: println("no headset connected")
    }

    override fun close() {
        discovery?.close()
        headset?.close(1000, "Server closing")
        server.close()
    }

    companion object {
        fun md5(bytes: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8080
            val mapFile = File(args.getOrNull(1) ?: "map.zip")
            val uploads = File(args.getOrNull(2) ?: "uploads")
            LauncherServerStandIn(mapFile, uploads).start(port).answerDiscovery().use { server ->
                println("launcher server on 127.0.0.1:${server.port}; type \"command data\" lines")
                generateSequence(::readLine).forEach { line ->
                    val parts = line.trim().split(" ", limit = 2)
                    if (parts[0].isNotEmpty()) server.send(parts[0], parts.getOrElse(1) { "" })
                }
            }
        }
    }
}
