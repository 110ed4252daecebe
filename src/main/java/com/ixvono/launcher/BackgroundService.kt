package com.ixvono.launcher

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.util.Log

import androidx.core.app.NotificationCompat

import com.prilevik.tobservice.interfaces.IToBServiceProxy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the launcher connected to the backend server.
 *
 * This service is responsible for:
 * - Maintaining the WebSocket connection to the backend server
 * - Discovering the server over multicast while disconnected
 * - Providing connection status updates to the UI
 * - Keeping the app alive on Pico headsets
 *
 * The service runs as a foreground service to ensure it continues operating
 * even when the app is in the background.
 * It communicates bidirectionally with the UI for status updates and commands.
 */
class BackgroundService : Service() {
    private var multicastClient: MulticastDiscoveryClient? = null

    /** Messenger for sending outgoing messages to clients such as the Main activity */
    private var outgoing: Messenger? = null

    var picoLBEManager: PicoLBEManager? = null

    var socketListener = HeroWebSocketListener(this)

    /**
     * Handles messages sent from other components such as the main activity.
     *
     * This handler manages bidirectional communication:
     * - MSG_REGISTER_CLIENT: Stores the client's Messenger for outgoing status updates
     * - MSG_OPEN_WAITING_ROOM: Triggers opening of the waiting room interface
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_REGISTER_CLIENT -> {
                    // Store reference to client for sending status updates to UI
                    outgoing = msg.replyTo
                }
                MSG_OPEN_WAITING_ROOM -> {
                    // Open the waiting room after a one second delay
                    Handler(Looper.getMainLooper()).postDelayed({
                        socketListener.openWaitingRoom()
                    }, 1000)
                }
            }
        }
    }

    /** Messenger for receiving incoming messages from clients such as the Main activity */
    private val incoming = Messenger(handler)

    /**
     * Sets up the service when it is first created by the system.
     *
     * This method is called once when the service is created, before
     * onStartCommand() is called. It sets up the notification channel,
     * starts the foreground notification and establishes the WebSocket connection.
     */
    override fun onCreate() {
        // All setup happens here rather than in onStartCommand, so it runs once per service
        // instance however many start requests arrive.
        super.onCreate()
        Logger.info("OnCreate BackgroundService")

        // Create notification channel for the foreground notification
        createNotificationChannel()

        // Display persistent notification to keep service alive
        val notification = NotificationCompat.Builder(this, "ixvono_launcher")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Hero Zone Launcher")
            .setContentText("Running in the background")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // Start foreground service to prevent system from killing it
        startForeground(1, notification)


        // Establish connection to backend server
        socketListener.connect()


        // picoLBEManager stays null on other headsets, so callers must allow for null.
        if(HeadsetCapabilities.isPicoHeadset(this)) {
            // Initialize Pico-specific features
            picoLBEManager = PicoLBEManager(this, socketListener)
            setPicoKeepAlive()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops discovery so it does not outlive the service.
        multicastClient?.stop()
        multicastClient = null
        // Stops reconnecting and closes the backend connection with the service.
        socketListener.statusUpdateTimer.cancel()
        socketListener.webSocket?.close(1000, "Service destroyed")
    }

    /**
     * Returns the communication interface for bidirectional messaging.
     *
     * This method is called when a client (typically MainActivity) binds to the service.
     * It returns the incoming Messenger binder to enable two-way communication.
     *
     * @param intent The intent that started the binding
     * @return IBinder for message communication
     */
    override fun onBind(intent: Intent?): IBinder = incoming.binder

    /**
     * Called each time a client explicitly starts the service.
     *
     * Returns START_REDELIVER_INTENT so that if the system kills the service,
     * it is restarted and the last delivered intent is redelivered.
     *
     * @param intent The intent supplied to startService
     * @param flags Additional data about this start request
     * @param startId A unique integer representing this specific request
     * @return START_REDELIVER_INTENT
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Nothing is done per start request, because onCreate has already done the setup.
        return START_REDELIVER_INTENT
    }

    // Sends the connection status to the registered client and updates multicast discovery
    fun updateConnectionStatus(connectionStatus: ConnectionStatus) {
        outgoing?.let {
            val msg = Message.obtain().apply {
                // Status updates go out under the MSG_REGISTER_CLIENT code, with the
                // ConnectionStatus in obj. The client tells them apart by that code alone.
                what = MSG_REGISTER_CLIENT
                obj = connectionStatus
            }
            it.send(msg)
        }

        // Handle multicast discovery based on connection status
        handleMulticastClientState(connectionStatus.status)

    }

    private fun handleMulticastClientState(connectionStatus: String) {
        // Matching is exact and case-sensitive. Any other status string leaves discovery as it is.
        when (connectionStatus) {
            "Disconnected" -> startMulticastDiscovery()
            "Connecting" -> startMulticastDiscovery()
            "Connected" -> {
                // Stop discovery when connected
                multicastClient?.stop()
                // Clearing the reference lets the next Disconnected or Connecting status create a
                // fresh client.
                multicastClient = null
            }
        }
    }

    private fun startMulticastDiscovery() {
        // Repeated Disconnected or Connecting reports do not start a second discovery. A new
        // client is created only when there is none or the previous one has stopped.
        if (multicastClient?.hasStopped?.not() == true) {
            Logger.info("Multicast discovery in progress")
            return
        }
        multicastClient = MulticastDiscoveryClient()
        multicastClient?.start { serverInfo ->
            Logger.info("Discovered server at ${serverInfo.ip}:${serverInfo.port}")

            // Store the discovered address and reconnect to it
            ConfigManager.updateServerInfo(serverInfo.ip, serverInfo.port)
                .onSuccess {
                    // The reconnect uses the address just stored. If storing fails, the previous
                    // server details are kept and no reconnect is attempted.
                    socketListener.connect()
                }
                .onFailure { e ->
                    Logger.error("Failed to update server details: ${e.message}")
                }
        }
    }

    /*
    * Creates a notification channel required for foreground services.
    *
    * This method is called during service creation to establish the notification
    * channel that will display the persistent notification keeping the service alive.
    * The channel has high importance.
    */
    private fun createNotificationChannel() {
        // The channel ID must match the one passed to NotificationCompat.Builder in onCreate, and
        // the channel must exist before startForeground posts the notification.
        val channel = NotificationChannel(
            "ixvono_launcher",
            "Hero Zone Service",
            NotificationManager.IMPORTANCE_HIGH
        )
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    // Logs whether the waiting room app was used within the last ten seconds.
    private fun checkCurrentRunningApp() {
        val usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

        val currentTime = System.currentTimeMillis()
        // The window is the last 10 seconds (1000 * 10 = 10,000 ms). Without usage-access
        // permission the returned list is empty, and the result reads false.
        val windowStart = currentTime - 1000 * 10
        val stats = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            windowStart,
            currentTime
        )
        var isRunning = false

        val waitingRoomPackage = "com.Pixnami.WaitingRoom"
        for (appStat in stats) {
            // Daily buckets reach back before the window, so the last use itself must fall in it.
            if (waitingRoomPackage == appStat.packageName && appStat.lastTimeUsed >= windowStart) {

                Log.d("HeroLauncher", "Waiting room last used ${currentTime - appStat.lastTimeUsed}")
                // True as soon as the package was used in the window, not only when it is in front.
                isRunning = true
            }
        }
        Log.d("HeroLauncher","App is running: $isRunning")
    }


    private fun setPicoKeepAlive(){
        // Both keep-alive calls run on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            // If the service cannot be obtained, no keep-alive is requested at all.
            val pService = getToBService(this@BackgroundService) ?: return@launch

            // The safe cast leaves result null when the service is not an IToBServiceProxy, and
            // "null" is then logged.
            val proxy = pService as? IToBServiceProxy
            val result = proxy?.keepAliveBackground(Process.myPid(),2,1)
            Logger.info("Keep alive background result: $result")

            val packageName = applicationContext.packageName
            try {
                proxy?.pbsAppKeepAlive(packageName, true, 0)

                Logger.info("Successfully set app keep alive for $packageName")
            } catch (e: Exception) {
                Logger.error("Failed to set app keep alive: ${e.message}")
            }
        }
    }
}
