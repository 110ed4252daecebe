/*
 * Boots BackgroundService under Robolectric through HeadsetRun.boot and checks what a start
 * produces: the foreground notification and its channel, the websocket connect log, and, on a
 * headset that isPicoHeadset accepts, a picoLBEManager plus a keep-alive call to the bound ToB
 * service. A Messenger client that registers through onBind receives status updates and can ask
 * for the waiting room, which launches only after a delay.
 */
package com.ixvono.launcher

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stubs.HeadsetRun
import stubs.ToBServiceStandIn

@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: BackgroundService

    /**
     * HeadsetCapabilities caches its answer for the process, so each test needs a fresh process
     * before it sets the manufacturer.
     */
    @Before
    fun setUp() = TestSupport.freshProcess()

    /**
     * Every test must assign service before it ends; otherwise reading the lateinit property here
     * throws.
     */
    @After
    fun tearDown() {
        service.onDestroy()
    }

    @Test
    fun startShowsTheNotificationConnectsAndKeepsAPicoHeadsetAlive() {
        // The manufacturer is set before boot because the headset check runs during boot and its
        // answer is then cached.
        ShadowBuild.setManufacturer("PICO")
        // The ToB service is bound into the app before boot, so it is already connected when the
        // manager sends its keep-alive call.
        val tob = ToBServiceStandIn(emptyMap(), IntArray(0)).apply { bindInto(app) }

        service = HeadsetRun.boot(app)

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("ixvono_launcher", notification.channelId)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals("Hero Zone Launcher", notification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("ixvono_launcher"))
        assertTrue(TestSupport.log().contains("Connecting websocket..."))
        assertNotNull(service.picoLBEManager)
        // The keep-alive call arrives asynchronously, so the test pumps until it is recorded
        // instead of asserting at once.
        assertTrue(TestSupport.pumpUntil { "pbsAppKeepAlive" in tob.calls })
        // The keep-alive request must carry this test process's own pid, together with flags 2 and
        // level 1, as stored in the ToB state.
        assertEquals(listOf(Process.myPid(), 2, 1), listOf("pid", "flags", "level").map { tob.state.getInt(it) })
    }

    @Test
    fun otherHeadsetsGetNoPicoManager() {
        service = HeadsetRun.boot(app)

        // With no manufacturer set and no ToB package, the headset check fails, so no manager is
        // created.
        assertNull(service.picoLBEManager)
    }

    @Test
    fun aRegisteredClientGetsTheStatusEverySecondAndCanOpenTheWaitingRoom() {
        // The waiting-room package is installed first so that the later launch has an activity to
        // start.
        HeadsetRun.installApp(app, "com.Pixnami.WaitingRoom")
        service = HeadsetRun.boot(app)
        val updates = mutableListOf<Pair<Int, Any?>>()
        // The handler runs on the main looper and records each reply's what and obj, so the test
        // can read them after pumping.
        val client = Messenger(Handler(Looper.getMainLooper()) { updates += it.what to it.obj; true })
        val messenger = Messenger(service.onBind(Intent()))

        messenger.send(Message.obtain(null, MSG_REGISTER_CLIENT).apply { replyTo = client })

        // The first update answers the registration with a ConnectionStatus. Waiting for a second
        // update shows that the status repeats.
        assertTrue(TestSupport.pumpUntil { updates.size >= 2 })
        assertEquals(MSG_REGISTER_CLIENT, updates[0].first)
        assertTrue(updates[0].second is ConnectionStatus)

        messenger.send(Message.obtain(null, MSG_OPEN_WAITING_ROOM))
        // The launch is delayed: nothing has started at 900 ms, and after 200 ms more, 1100 ms in
        // all, the waiting room has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("com.Pixnami.WaitingRoom", shadowOf(app).nextStartedActivity.`package`)
    }
}
