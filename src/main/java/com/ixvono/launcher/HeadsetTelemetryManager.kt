/*
 * Polls headset battery state every ten seconds on an IO coroutine and sends it to the server as a
 * headsetTelemetry:update message over the injected socket. start launches one polling loop and
 * stop cancels it, and each tick checks the isConnected predicate before reading anything. PICO
 * headsets are read through the platform service proxy, with Android's BatteryManager as the
 * fallback when that proxy is unavailable, while other headsets use BatteryManager directly. Both
 * paths build a JSON payload, and its string form becomes the message data.
 */
package com.ixvono.launcher

import android.content.Context
import android.os.BatteryManager
import com.prilevik.tobservice.enums.PBS_SystemInfoEnum
import com.prilevik.tobservice.interfaces.IToBServiceProxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Reads HMD battery (and controller battery on PICO) and sends
 * headsetTelemetry:update to the server via WebSocket.
 */
class HeadsetTelemetryManager(
    private val context: Context,
    private val webSocket: IHeroWebSocket,
    private val isConnected: () -> Boolean,
) {
    private companion object {
        private const val POLL_INTERVAL_MS = 10_000L
    }

    private var pollJob: Job? = null

    fun start() {
        // Calling start again while a loop is running does nothing, so only one poller exists at a
        // time.
        if (pollJob?.isActive == true) return
        pollJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                // The first poll runs right away, and ticks while disconnected are skipped without
                // ending the loop.
                if (isConnected()) pollAndSend()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun pollAndSend() {
        try {
            val payload = if (!HeadsetCapabilities.isPicoHeadset(context)) {
                pollGenericTelemetry()
            } else {
                // If both readers return null nothing is sent, and any exception is logged here so
                // the loop keeps going.
                pollPicoTelemetry() ?: pollGenericTelemetry()
            } ?: return
            webSocket.sendMessage("headsetTelemetry:update", payload.toString())
        } catch (e: Exception) {
            Logger.error("headset telemetry poll failed: ${e.message}")
        }
    }

    private suspend fun pollPicoTelemetry(): JSONObject? {
        // A null here sends the caller to the generic BatteryManager reader.
        val service = getToBService(context) as? IToBServiceProxy ?: return null
        val hmdBattery = service.pbsStateGetDeviceInfo(PBS_SystemInfoEnum.ELECTRIC_QUANTITY, 0)
        val chargingStatus = service.pbsStateGetDeviceInfo(PBS_SystemInfoEnum.CHARGING_STATUS, 0)
        val puiVersion = service.pbsStateGetDeviceInfo(PBS_SystemInfoEnum.PUI_VERSION, 0)
        val controllerBatteries = service.pbsGetControllerBattery(0)
        return JSONObject().apply {
            put("hmdBatteryLevel", parseBatteryPercent(hmdBattery))
            // Only a trimmed status of exactly "2" counts as charging.
            put("isCharging", chargingStatus?.trim() == "2")
            put("leftControllerBattery", mapControllerBattery(controllerBatteries, 0))
            put("rightControllerBattery", mapControllerBattery(controllerBatteries, 1))
            put("puiVersion", puiVersion?.trim().orEmpty())
        }
    }

    private fun pollGenericTelemetry(): JSONObject? {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).coerceIn(0, 100)
        return JSONObject().apply {
            put("hmdBatteryLevel", level)
            put("isCharging", bm.isCharging)
        }
    }

    private fun parseBatteryPercent(value: String?): Int {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isEmpty()) return 0
        // Blank or non-numeric text gives 0, " 85 " gives 85, and "130" is clamped to 100.
        return trimmed.toIntOrNull()?.coerceIn(0, 100) ?: 0
    }

    private fun mapControllerBattery(batteries: IntArray?, index: Int): Int {
        if (batteries == null || index >= batteries.size) return 0
        // Levels 1 to 5 map to 20 percent steps, so 3 becomes 60, while a null array, an index
        // past the end or any other value gives 0.
        return when (batteries[index]) {
            1 -> 20
            2 -> 40
            3 -> 60
            4 -> 80
            5 -> 100
            else -> 0
        }
    }
}
