/*
 * Keeps a WebSocket connection to a server alive and routes its messages. A timer pushes the
 * connection status to the BackgroundService each second and calls connect whenever the status is
 * neither Connected nor Connecting. Incoming text is either a ping, answered with pong, or a JSON
 * command/data pair that goes to every registered listener and then to the game launcher or kiosk
 * manager. Telemetry polling starts on open and stops on close or failure. Listeners hear of a
 * close unless it was a deliberate reconnect.
 */
package com.ixvono.launcher

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Timer
import java.util.TimerTask

class HeroWebSocketListener(private val context: Context) : WebSocketListener(), IHeroWebSocket {
    /**
     * The first tick comes after one second, then one per second on the timer's own thread.
     */
    val statusUpdateTimer: Timer = Timer()
    private val eventListeners = mutableListOf<WebSocketEventListener>()
    /**
     * Compared by identity in onClosed and onFailure so callbacks from a socket that has been
     * replaced are ignored.
     */
    @Volatile
    var webSocket: WebSocket? = null
    /**
     * Holds "Disconnected", "Connecting" or "Connected", and the other methods compare against
     * these exact strings.
     */
    var connectionStatus: String = "Disconnected"
    var connectionDetails: ConnectionDetails? = null
    /**
     * Lets connect retry after ten seconds stuck in Connecting.
     */
    var connectingStartTime: Long = 0
    private val kiosk = KioskModeManager(context, this) { game -> launchGame(game) }
    /**
     * Telemetry only polls while this status reads Connected.
     */
    private val telemetry = HeadsetTelemetryManager(context, this) { connectionStatus == "Connected" }

    init {
        statusUpdateTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // The context given to this class must be a BackgroundService for this unchecked
                // cast to succeed.
                val backgroundService = context as BackgroundService
                backgroundService.updateConnectionStatus(ConnectionStatus(connectionStatus, connectionDetails))
                checkStatus()
            }
        }, 1000, 1000)
    }

    private fun checkStatus() {
        if (connectionStatus != "Connected" && connectionStatus != "Connecting") {
            Logger.info("Connection not active, reconnecting...")
            connect()
        }
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Logger.info("Websocket connected")
        connectionStatus = "Connected"

        telemetry.start()
    }

    override fun onMessage(webSocket: WebSocket, message: String) {
        // A bare ping is answered before any JSON parsing.
        if (message == "ping") {
            webSocket.send("pong")
            return
        }

        val command: String
        val data: String
        try {
            // The message must be a JSON object with command and data strings, and a failed cast
            // is caught the same way as a missing key.
            val json = JSONTokener(message).nextValue() as JSONObject
            command = json.getString("command")
            data = json.getString("data")
        } catch (e: Exception) {
            Logger.warn("Ignoring malformed message: ${e.message}")
            return
        }

        // Listeners see every well-formed command, including unknown ones, before the built-in
        // handling below, and unknown commands then fall through silently.
        for (listener in eventListeners) {
            listener.onReceiveMessage(command, data)
        }

        when (command) {
            "launchPackage" -> launchGame(data)
            "kioskMode:tryLaunchGame" -> kiosk.tryLaunchGame(data)
            "openWaitingRoom" -> launchGame("com.Pixnami.WaitingRoom")
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // A socket that connect() has already replaced no longer speaks for the connection
        if (webSocket !== this.webSocket) return
        // Stopping telemetry here pairs with the start in onOpen.
        telemetry.stop()
        connectionStatus = "Disconnected"
        Logger.info("Websocket connection closed (code=$code, reason=$reason)")
        // Don't revert device settings when we're just reconnecting
        if (reason != "Reconnecting") {
            notifyConnectionClosed()
        } else {
            Logger.info("Websocket closed for reconnect, skipping device settings revert")
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Unlike onClosed, a failure always notifies listeners.
        if (webSocket !== this.webSocket) return
        telemetry.stop()
        Logger.warn("Socket Failure ${t.message}")
        connectionStatus = "Disconnected"
        notifyConnectionClosed()
    }

    private fun notifyConnectionClosed() {
        Logger.info("Notifying ${eventListeners.size} listener(s) of connection close")
        for (listener in eventListeners) {
            listener.onConnectionClosed()
        }
    }

    public fun connect() {
        // If Connecting began 4 seconds ago this returns, and if it began 12 seconds ago the old
        // socket is torn down and a new attempt starts.
        if (connectionStatus == "Connecting" &&
            System.currentTimeMillis() - connectingStartTime < 10_000) return

        Logger.info("Connecting websocket...")
        connectionStatus = "Connecting"
        connectingStartTime = System.currentTimeMillis()

        // Close existing connection before creating a new one
        webSocket?.close(1000, "Reconnecting")
        // Once webSocket points at the new socket, the old socket's onClosed fails the identity
        // check and is ignored.
        webSocket = null

        try {
            // Any failure here, including null details, is logged below.
            connectionDetails = getConnectionDetails()
            val (ip, port,deviceId) = connectionDetails!!

            val wsUrl = "ws://$ip:$port?deviceId=$deviceId&clientType=backgroundService"
            val request = Request.Builder()
                .url(wsUrl)
                .build()

            // OkHttp connects asynchronously, and the outcome arrives later through onOpen or
            // onFailure on this listener.
            webSocket = OkHttpClient().newWebSocket(request, this)
        } catch (e: Exception) {
            Logger.error("Failed to connect  ${e.message}")
        }
    }

    private fun launchGame(game: String) {
        Logger.info("launch game: $game")
        // Null when the package isn't installed or has no launch activity.
        val intent = context.packageManager.getLaunchIntentForPackage(game)

        intent?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }

        if (intent != null) {
            try {
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

                pendingIntent.send()
                Logger.info("successfully launched game: $game")
            } catch (e: Exception) {
                Logger.error("Failed to launch game: ${e.message}")
            }
        }
        else{
            Logger.warn("Can't launch game, intent is null.")
        }
    }

    public fun openWaitingRoom() {
        // Uses the same package as the openWaitingRoom command.
        launchGame("com.Pixnami.WaitingRoom")
    }

    override fun sendMessage(command: String, data: String) {
        try {
            val json = JSONObject().apply {
                put("command", command)
                put("data", data)
            }
            // With no socket the message is dropped without error.
            webSocket?.send(json.toString())
        } catch (e: Exception) {
            Logger.error("Failed to send message: ${e.message}")
        }
    }

    override fun addEventListener(listener: WebSocketEventListener) {
        // Duplicate registrations are skipped, so each listener is called once per event.
        if (!eventListeners.contains(listener))
            eventListeners.add(listener)
    }

    override fun removeEventListener(listener: WebSocketEventListener) {
        eventListeners.remove(listener)
    }
}
