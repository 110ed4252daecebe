package com.ixvono.launcher

import com.prilevik.tobservice.ToBServiceHelper
import java.io.File
import org.robolectric.shadows.ShadowLog
import stubs.HeadsetRun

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
