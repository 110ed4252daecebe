package com.ixvono.launcher

import android.content.Context
import android.os.BatteryManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerCommandsTest {
    private lateinit var headset: ConnectedHeadset

    @After
    fun tearDown() = headset.close()

    @Test
    fun launchCommandsLaunchInstalledAppsAndReachTheListeners() {
        headset = ConnectedHeadset(pico = false, "com.example.game", "com.Pixnami.WaitingRoom")
        val heard = mutableListOf<String>()
        headset.service.socketListener.addEventListener(object : WebSocketEventListener {
            override fun onReceiveMessage(command: String, data: String) {
                heard += "$command $data"
            }

            override fun onConnectionClosed() {}
        })

        // A message without data and a bare JSON array go out raw. The expected list below has no
        // entry for either, so neither may reach the listeners.
        headset.server.headset!!.send("""{"command":"launchPackage"}""")
        headset.server.headset!!.send("[]")
        headset.server.send("launchPackage", "com.example.game")
        headset.server.send("openWaitingRoom", "")
        // A package that isn't installed still reaches the listeners but starts nothing; the log
        // line checked below records this.
        headset.server.send("launchPackage", "com.example.missing")
        headset.server.send("custom:command", "x")

        // Waits for the four well-formed commands; an entry from a malformed message would make
        // the list below differ.
        assertTrue(TestSupport.pumpUntil { heard.size == 4 })
        assertEquals(listOf("launchPackage com.example.game", "openWaitingRoom ", "launchPackage com.example.missing", "custom:command x"), heard)
        // Only launchPackage for the installed game and openWaitingRoom start anything here.
        assertEquals(setOf("com.example.game", "com.Pixnami.WaitingRoom"), headset.launched())
        assertTrue(TestSupport.log().contains("Can't launch game, intent is null."))
    }

    @Test
    fun kioskLaunchesAnInstalledGameAndRepliesWhetherItDid() {
        headset = ConnectedHeadset(pico = false, "com.example.game")

        headset.server.send("kioskMode:tryLaunchGame", "com.example.game")
        assertEquals("true", headset.next("kioskMode:tryLaunchGameResult"))
        assertEquals(setOf("com.example.game"), headset.launched())

        headset.server.send("kioskMode:tryLaunchGame", "com.example.missing")
        assertEquals("false", headset.next("kioskMode:tryLaunchGameResult"))
        // The first launched() call drained the earlier launch, so an empty set means the missing
        // game started nothing.
        assertEquals(emptySet<String>(), headset.launched())
    }

    @Test
    fun picoTelemetryReportsHeadsetAndControllerBatteries() {
        headset = ConnectedHeadset(pico = true)

        val update = JSONObject(headset.next("headsetTelemetry:update")!!)

        assertEquals(85, update.getInt("hmdBatteryLevel"))
        assertEquals(true, update.getBoolean("isCharging"))
        assertEquals(80, update.getInt("leftControllerBattery"))
        assertEquals(100, update.getInt("rightControllerBattery"))
        assertEquals("5.12.0", update.getString("puiVersion"))
    }

    @Test
    fun otherHeadsetsReportTheBatteryManagersLevel() {
        val battery = RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        shadowOf(battery).setIsCharging(true)
        headset = ConnectedHeadset(pico = false)

        val update = JSONObject(headset.next("headsetTelemetry:update")!!)

        assertEquals(42, update.getInt("hmdBatteryLevel"))
        assertEquals(true, update.getBoolean("isCharging"))
        // Only the two battery fields are present; the controller and PUI fields appear only on
        // PICO.
        assertEquals(2, update.length())
    }
}
