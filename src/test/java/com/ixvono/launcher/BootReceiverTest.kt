/*
 * Feeds BootReceiver a boot-completed intent and checks two outcomes: BackgroundService is
 * started, and when the context refuses to start a foreground service, the exception is logged
 * under the launcher's tag and not rethrown.
 */
package com.ixvono.launcher

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bootStartsTheBackgroundService() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        // The started intent names BackgroundService by its class name through its component.
        assertEquals(BackgroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun aStartFailureIsLoggedAndSwallowed() {
        // The wrapper passes every call through to the app except startForegroundService, which
        // throws, so only the receiver's failure path runs.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName =
                throw IllegalStateException("not allowed")
        }

        BootReceiver().onReceive(refusing, Intent(Intent.ACTION_BOOT_COMPLETED))

        // The log line is the fixed prefix followed by the exception's message, so changing either
        // one breaks the match.
        assertTrue(ShadowLog.getLogsForTag("HeroLauncher").any { it.msg == "Failed to start service: not allowed" })
    }
}
