package com.ixvono.launcher

import android.content.Context

/**
 * Launches a game for kiosk mode when it is installed and tells the server whether it did.
 * The context is only read when a launch is tried.
 */
class KioskModeManager(
    private val context: Context,
    private val webSocket: IHeroWebSocket,
    private val launchGame: (String) -> Unit,
) {
    fun tryLaunchGame(data: String) {
        val installed = context.packageManager.getLaunchIntentForPackage(data) != null
        Logger.info("kioskMode: try launch $data, installed=$installed")
        if (installed) launchGame(data)
        webSocket.sendMessage("kioskMode:tryLaunchGameResult", installed.toString())
    }
}
