package com.ixvono.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * BroadcastReceiver that starts the BackgroundService when it receives a broadcast,
 * such as the device finishing booting up.
 */
class BootReceiver : BroadcastReceiver() {
    /**
     * Called when the BroadcastReceiver receives an Intent broadcast.
     *
     * It starts the BackgroundService as a foreground service.
     *
     * @param context The Context in which the receiver is running
     * @param intent The Intent being received
     */
    override fun onReceive(context: Context, intent: Intent) {
        // The action is logged because any broadcast delivered here starts the service; the action
        // is never checked.
        Logger.info("On Receive boot complete. Intent.action: ${intent.action}")
        // Start failures are logged and swallowed, so the receiver always returns normally.
        try {
            Logger.info("Start background service after boot")
            // Launch BackgroundService as a foreground service
            context.startForegroundService(Intent(context, BackgroundService::class.java))
        } catch (e: Exception) {
            Logger.error("Failed to start service: ${e.message}", e)
        }
    }
}
