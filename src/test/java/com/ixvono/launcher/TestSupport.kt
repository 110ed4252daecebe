package com.ixvono.launcher

import android.app.Application
import com.google.gson.JsonParser
import com.prilevik.tobservice.ToBServiceHelper
import com.prilevik.tobservice.enums.PBS_SystemInfoEnum
import java.io.File
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import stubs.HeadsetRun
import stubs.LauncherServerStandIn
import stubs.ToBServiceStandIn

/**
 * What the tests share. Robolectric keeps one class loader for all tests, so the process-wide
 * singletons are put back to a fresh process's state before each test.
 */
object TestSupport {

    fun freshProcess() {
        HeadsetCapabilities::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(HeadsetCapabilities, null)
        ToBServiceHelper::class.java.getDeclaredField("serviceBinder").apply { isAccessible = true }.set(ToBServiceHelper.getInstance(), null)
        // ConfigManager keeps the folder of the first test; make it there again, empty.
        configDir().apply { deleteRecursively(); mkdirs() }
    }

    /** The config folder ConfigManager writes to. */
    fun configDir(): File {
        @Suppress("UNCHECKED_CAST")
        return (ConfigManager::class.java.getDeclaredField("configDir\$delegate")
            .apply { isAccessible = true }.get(ConfigManager) as Lazy<File>).value
    }

    /** Runs the main looper until the condition holds or the seconds pass; gives the condition. */
    fun pumpUntil(seconds: Int = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < end) HeadsetRun.pumpMainLooper()
        return condition()
    }

    /** The launcher's log messages so far. */
    fun log(): List<String> = ShadowLog.getLogsForTag("HeroLauncher").map { it.msg }
}

/**
 * A headset booted as on a device and connected to the server stand-in. On a PICO headset the
 * ToB stand-in is bound, with battery 85 %, charging, controllers at levels 4 and 5.
 */
class ConnectedHeadset(pico: Boolean, vararg apps: String) : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    val dir: File = Files.createTempDirectory("server").toFile()
    val mapFile = File(dir, "map.zip").apply { writeText("map from the server") }
    val server = LauncherServerStandIn(mapFile, File(dir, "uploads")).start()
    val tob = ToBServiceStandIn(
        mapOf(
            PBS_SystemInfoEnum.ELECTRIC_QUANTITY to "85",
            PBS_SystemInfoEnum.CHARGING_STATUS to "2",
            PBS_SystemInfoEnum.PUI_VERSION to "5.12.0",
        ),
        intArrayOf(4, 5),
    )
    val service: BackgroundService

    init {
        TestSupport.freshProcess()
        if (pico) {
            ShadowBuild.setManufacturer("PICO")
            tob.bindInto(app)
        }
        apps.forEach { HeadsetRun.installApp(app, it) }
        ConfigManager.setDeviceId("headset-1")
        ConfigManager.updateServerInfo("127.0.0.1", server.port)
        service = HeadsetRun.boot(app)
        check(TestSupport.pumpUntil { server.headset != null && service.socketListener.connectionStatus == "Connected" })
    }

    /** The data of the next message with this command from the headset, skipping others; null if none comes. */
    fun next(command: String, seconds: Int = 10): String? {
        var data: String? = null
        TestSupport.pumpUntil(seconds) {
            generateSequence { server.received.poll() }.map { JsonParser.parseString(it).asJsonObject }
                .firstOrNull { it["command"].asString == command }?.let { data = it["data"].asString }
            data != null
        }
        return data
    }

    /** The packages launched since the last call. */
    fun launched(): Set<String> = generateSequence { shadowOf(app).nextStartedActivity }.map { it.`package`!! }.toSet()

    override fun close() {
        service.onDestroy()
        server.close()
        dir.deleteRecursively()
    }
}
