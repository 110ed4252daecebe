package com.prilevik.tobservice

import com.ixvono.launcher.TestSupport
import com.ixvono.launcher.getToBService
import com.prilevik.tobservice.enums.PBS_SystemInfoEnum
import com.prilevik.tobservice.impl.ToBServiceProxyImpl
import com.prilevik.tobservice.interfaces.IToBService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ToBServiceStandIn

@RunWith(RobolectricTestRunner::class)
class ToBServiceHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.freshProcess()

    /** Runs getToBService off the main thread while the main looper delivers the connection. */
    private fun awaitToBService(): IToBService? {
        val result = CoroutineScope(Dispatchers.IO).async { getToBService(app) }
        // pumpUntil keeps the test thread pumping the main looper, so by the time await runs the
        // result is already complete.
        assertTrue(TestSupport.pumpUntil(10) { result.isCompleted })
        return runBlocking { result.await() }
    }

    @Test
    fun bindsTheHeadsetServiceAndYieldsAProxyOverIt() {
        val standIn = ToBServiceStandIn(mapOf(PBS_SystemInfoEnum.PUI_VERSION to "5.12.0"), intArrayOf())
        standIn.bindInto(app)

        val service = awaitToBService()

        assertTrue(service is ToBServiceProxyImpl)
        assertSame(service, ToBServiceHelper.getInstance().serviceBinder)
        assertSame(standIn.binder, service!!.asBinder())
        assertEquals("5.12.0", service.pbsStateGetDeviceInfo(PBS_SystemInfoEnum.PUI_VERSION, 0))
    }

    @Test
    fun givesUpWithNullAfterFourTriesWhenNothingIsBound() {
        assertNull(awaitToBService())

        // Exactly four attempt lines and then the failure line; no other log line mentions
        // ToBService.
        assertEquals(
            (1..4).map { "Binding ToBService... (attempt $it/4)" } + "Failed to bind ToBService after 4 attempts",
            TestSupport.log().filter { "ToBService" in it },
        )
    }
}
