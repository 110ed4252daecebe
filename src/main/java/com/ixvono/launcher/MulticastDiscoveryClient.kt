/*
 * Finds servers on the local network by sending a JSON discovery request over UDP every five
 * seconds to a multicast address and reading JSON replies on the same socket. start opens one
 * socket shared by two IO coroutines: a sender loop and a receiver loop that decodes each datagram
 * and passes server info from responses typed HZ_DISCOVERY_RESPONSE to the callback. Both loops
 * run while isRunning is true. stop clears it, cancels the sender and closes the socket, which
 * ends a blocked receive with an exception that is not logged once stopped.
 */
package com.ixvono.launcher

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class MulticastDiscoveryClient {
    private var socket: DatagramSocket? = null
    /**
     * Atomic because both coroutine loops read it from IO threads while start and stop write it;
     * it also makes a second start a no-op.
     */
    private val isRunning = AtomicBoolean(false)
    private var discoveryJob: Job? = null
    private var onServerDiscovered: ((ServerInfo) -> Unit)? = null
    /**
     * Set by every stop, including the fixed-IP path and a failed start, and never reset by start.
     */
    var hasStopped:Boolean = false
    @Serializable
    data class ServerInfo(
        val ip: String,
        val port: Int
    )

    @Serializable
    data class DiscoveryRequest(
        val type: String = "HZ_DISCOVERY_REQUEST"
    )

    @Serializable
    data class DiscoveryResponse(
        val type: String,
        val serverInfo: ServerInfo
    )

    companion object {
        // The system property "launcher.discoveryAddress" points discovery elsewhere, such as
        // 127.0.0.1.
        private val MULTICAST_ADDRESS = System.getProperty("launcher.discoveryAddress", "239.255.255.250")
        private const val MULTICAST_PORT = 14006
        private const val DISCOVERY_INTERVAL = 5000L // 5 seconds
        private val json = Json { 
            ignoreUnknownKeys = true
            // Needed so the default type value is written; without it the request would encode as
            // an empty object.
            encodeDefaults = true
            isLenient = true
            prettyPrint = true
        }
    }

    fun start(onServerDiscovered: (ServerInfo) -> Unit) {
        if (isRunning.get()) return
        
        Logger.info("Starting multicast discovery client")
        this.onServerDiscovered = onServerDiscovered
        
        // Set before the fixed-IP check so that stop in that branch runs with the client already
        // marked as started.
        isRunning.set(true)
        try {
            if (ConfigManager.isFixedIpEnabled()) {  // If fixed IP mode enabled, no need to scan.
                Logger.info("Fixed IP is enabled, cancelling discovery")
                stop()
                return
            }

            // The no-argument constructor binds an ephemeral local port; the listener reads from
            // this same socket, so only datagrams sent to that port reach it.
            socket = DatagramSocket().apply {
                reuseAddress = true
            }
            socket?.broadcast = true

            startListening()
            startDiscoveryRequests()
        } catch (e: Exception) {
            Logger.error("Error starting multicast discovery client", e)
            stop()
        }
    }

    fun stop() {
        Logger.info("Stopping multicast discovery client")
        isRunning.set(false)
        hasStopped = true
        discoveryJob?.cancel()
        discoveryJob = null
        
        try {
            socket?.close()
        } catch (e: Exception) {
            Logger.error("Error closing socket", e)
        }
        socket = null
    }

    private fun startListening() {
        CoroutineScope(Dispatchers.IO).launch {
            // Datagrams longer than 1024 bytes are truncated, so their JSON fails to decode and is
            // logged by handleMessage.
            val buffer = ByteArray(1024)
            val packet = DatagramPacket(buffer, buffer.size)

            while (isRunning.get()) {
                try {
                    socket?.receive(packet)
                    val message = String(packet.data, 0, packet.length)
                    handleMessage(message)
                } catch (e: Exception) {
                    if (isRunning.get()) {
                        Logger.error("Error receiving multicast message", e)
                    }
                }
            }
        }
    }

    private fun startDiscoveryRequests() {
        // Only the sender job is stored; the listener has no handle and ends through the flag and
        // the socket close.
        discoveryJob = CoroutineScope(Dispatchers.IO).launch {
            while (isRunning.get()) {
                sendDiscoveryRequest()
                // delay is cancellable, so stop ends this loop during the wait rather than after
                // it.
                delay(DISCOVERY_INTERVAL)
            }
        }
    }

    private fun sendDiscoveryRequest() {
        try {
            val message = json.encodeToString(DiscoveryRequest())
            Logger.info("Sending discovery request with message: $message")
            val packet = DatagramPacket(
                message.toByteArray(),
                message.toByteArray().size,
                InetAddress.getByName(MULTICAST_ADDRESS),
                MULTICAST_PORT
            )
            socket?.send(packet)
        } catch (e: Exception) {
            Logger.error("Error sending discovery request", e)
        }
    }

    private fun handleMessage(message: String) {
        try {
            Logger.info("Handling multicast message: $message")
            
            // A reply missing type or serverInfo throws here and is only logged; well-formed
            // replies of other types are ignored.
            val response = json.decodeFromString<DiscoveryResponse>(message)
            if (response.type == "HZ_DISCOVERY_RESPONSE") {
                handleReceiveResponse(response.serverInfo)
            }
            
        } catch (e: Exception) {
            Logger.error("Error handling message: $message", e)
        }
    }

    private fun handleReceiveResponse(serverInfo: ServerInfo) {
        Logger.info("Found server: ${serverInfo.ip}:${serverInfo.port}")
        // Runs on the listener's IO thread, so the callback must handle its own thread switching.
        onServerDiscovered?.invoke(serverInfo)
    }
}
