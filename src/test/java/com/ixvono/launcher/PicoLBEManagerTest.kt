/*
 * Drives PicoLBEManager through server commands on a ConnectedHeadset and checks its replies and
 * ToB calls. Settings with both map sharing and LBE mode enabled import the server's map, unless
 * the local file already has the same hash, and reimportMap forces an import. exportMap turns the
 * screen on, exports and uploads a file. Clear and create each switch the large-space scene.
 * Failures come back as failure messages, and menu-button overrides are removed when settings turn
 * off or the connection drops.
 */
package com.ixvono.launcher

import android.os.Binder
import android.os.Bundle
import android.os.Environment
import com.prilevik.tobservice.interfaces.IBoolCallback
import com.prilevik.tobservice.interfaces.IBundleCallback
import com.prilevik.tobservice.interfaces.IToBService
import java.lang.reflect.Proxy
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LauncherServerStandIn
import stubs.ToBServiceStandIn

@RunWith(RobolectricTestRunner::class)
class PicoLBEManagerTest {
    /**
     * Both mapSharingEnabled and lbeModeEnabled are true. autoImportMaps is false, yet an import
     * still runs, as the first test shows.
     */
    private val enabled = """{"autoImportMaps":false,"mapSharingEnabled":true,"lbeModeEnabled":true}"""
    private lateinit var headset: ConnectedHeadset

    /**
     * The imported map lands under external storage at "IxvoNo/Maps/imported_map.zip", which the
     * hash check compares against the server's copy.
     */
    private fun importedMap() = File(Environment.getExternalStorageDirectory(), "IxvoNo/Maps/imported_map.zip")

    /**
     * Every test must assign headset, because the lateinit property is read here.
     */
    @After
    fun tearDown() = headset.close()

    @Test
    fun enablingSettingsImportsTheServersMap() {
        headset = ConnectedHeadset(pico = true)

        headset.server.send("picoLBE:updateSettings", enabled)

        // A downloaded import replies "True", while a skipped one replies an empty string.
        assertEquals("True", headset.next("picoLBE:importMapSuccess"))
        assertEquals("map from the server", importedMap().readText())
    }

    @Test
    fun settingsWithoutBothFlagsOrWithBadJsonLeaveImportsOff() {
        headset = ConnectedHeadset(pico = true)

        // The first settings have lbeModeEnabled false, so no import runs even with autoImportMaps
        // true. The second lack autoImportMaps, so they fail to parse. reimportMap is then ignored
        // while imports are off.
        headset.server.send("picoLBE:updateSettings", """{"autoImportMaps":true,"mapSharingEnabled":true,"lbeModeEnabled":false}""")
        headset.server.send("picoLBE:updateSettings", """{"mapSharingEnabled":true,"lbeModeEnabled":true}""")
        headset.server.send("picoLBE:reimportMap", "")

        assertTrue(TestSupport.pumpUntil { TestSupport.log().any { it.startsWith("Failed to parse PicoLBE settings") } })
        // next gives null when no such message arrives within the two seconds.
        assertNull(headset.next("picoLBE:importMapSuccess", seconds = 2))
        assertFalse(TestSupport.log().contains("Received import map request"))
    }

    @Test
    fun aMapInEffectWithTheServersHashIsNotDownloadedAgain() {
        headset = ConnectedHeadset(pico = true)
        // The local file already holds the server's content, so its hash matches and the download
        // is skipped.
        importedMap().apply { parentFile!!.mkdirs() }.writeText("map from the server")

        headset.server.send("picoLBE:updateSettings", enabled)

        assertEquals("", headset.next("picoLBE:importMapSuccess"))
        assertTrue(TestSupport.log().contains("Map is up to date, skipping import"))
    }

    @Test
    fun anOutdatedOrForcedImportDownloadsTheMap() {
        headset = ConnectedHeadset(pico = true)
        // Older content gives a different hash, so the map downloads. The forced reimport then
        // downloads again even though the file is now current.
        importedMap().apply { parentFile!!.mkdirs() }.writeText("older map")
        headset.server.send("picoLBE:updateSettings", enabled)
        assertEquals("True", headset.next("picoLBE:importMapSuccess"))

        headset.server.send("picoLBE:reimportMap", "")

        assertEquals("True", headset.next("picoLBE:importMapSuccess"))
        assertTrue(TestSupport.log().contains("Force reimporting map"))
        // The comparison uses LauncherServerStandIn.md5, the same hash the up-to-date check relies
        // on.
        assertEquals(LauncherServerStandIn.md5("map from the server".toByteArray()), LauncherServerStandIn.md5(importedMap().readBytes()))
    }

    @Test
    fun exportUploadsTheNewestExportedMap() {
        headset = ConnectedHeadset(pico = true)
        File(ToBServiceStandIn.EXPORT_DIR).mkdirs()
        // An older export with modification time 0 sits beside the one that ToBServiceStandIn
        // writes, so only the newest file must be uploaded.
        File(ToBServiceStandIn.EXPORT_DIR, "old.zip").apply { writeText("old export") }.setLastModified(0)

        headset.server.send("picoLBE:exportMap", "")

        val uploads = File(headset.dir, "uploads")
        assertTrue(TestSupport.pumpUntil { uploads.listFiles()?.isNotEmpty() == true })
        assertEquals("map exported by the ToB stand-in\n", uploads.listFiles()!!.single().readText())
        // indexOf returns -1 for a missing call, so the range check requires pbsScreenOn to be
        // present and to come before pbsExportMaps.
        assertTrue(headset.tob.calls.indexOf("pbsScreenOn") in 0 until headset.tob.calls.indexOf("pbsExportMaps"))
    }

    @Test
    fun clearAndCreateSwitchTheLargeSpaceSceneAndReply() {
        headset = ConnectedHeadset(pico = true)

        headset.server.send("picoLBE:clearMap", "")
        assertEquals("true", headset.next("picoLBE:clearMapResult"))
        headset.server.send("picoLBE:triggerMapCreation", "")
        assertEquals("true", headset.next("picoLBE:triggerMapCreationResult"))

        // Clearing and creating each switch the scene once, which makes two calls in all.
        assertEquals(2, headset.tob.calls.count { it == "pbsSwitchLargeSpaceScene" })
    }

    @Test
    fun mapCreationWithoutTheToBServiceRepliesFalse() {
        // With pico false, no manager is created and no ToB service is bound, so the manager built
        // here answers map creation with "false".
        headset = ConnectedHeadset(pico = false)
        PicoLBEManager(headset.service, headset.service.socketListener)

        headset.server.send("picoLBE:triggerMapCreation", "")

        assertEquals("false", headset.next("picoLBE:triggerMapCreationResult"))
    }

    @Test
    fun failedImportsAndExportsAreReported() {
        headset = ConnectedHeadset(pico = false)
        // pbsCommonMessageAsync answers through the IBundleCallback at argument 2 with result code
        // 103, which the manager reports as a damaged map. pbsExportMaps answers false through the
        // IBoolCallback at argument 0.
        val failing = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IToBService::class.java)) { _, method, args ->
            when (method.name) {
                "pbsCommonMessageAsync" -> (args[2] as IBundleCallback).callBack(Bundle().apply { putInt("key_result_code", 103) })
                "pbsExportMaps" -> (args[0] as IBoolCallback).callBack(false)
            }
            // Methods returning boolean report true, so the calls look accepted and only the
            // callbacks carry the failures; other methods return null.
            if (method.returnType == Boolean::class.javaPrimitiveType) true else null
        } as IToBService
        // The proxy is attached under IToBService's descriptor, so Stub.asInterface finds it as a
        // local interface on this binder.
        ToBServiceStandIn.bind(headset.app, Binder().apply { attachInterface(failing, IToBService.Stub.DESCRIPTOR) })
        PicoLBEManager(headset.service, headset.service.socketListener)

        headset.server.send("picoLBE:updateSettings", enabled)
        assertEquals("Map file is damaged", headset.next("picoLBE:importMapFailed"))
        headset.server.send("picoLBE:exportMap", "")
        assertEquals("", headset.next("picoLBE:exportMapFailed"))
    }

    @Test
    fun disabledMenuButtonIsRestoredWhenTheConnectionDrops() {
        headset = ConnectedHeadset(pico = true)

        // Device settings with the menu button disabled make the manager set the home-key
        // property.
        headset.server.send("picoDevice:updateSettings", """{"pico_useDeviceSettings":true,"pico_disableMenuButton":true}""")
        assertTrue(TestSupport.pumpUntil { "pbsPropertySetHomeKey" in headset.tob.calls })
        // Cancelling the websocket drops the connection, and the tracked override is then removed.
        headset.service.socketListener.webSocket!!.cancel()

        assertTrue(TestSupport.pumpUntil { "pbsRemoveControllerHomeKey" in headset.tob.calls })
    }

    @Test
    fun menuButtonOverridesAreRevertedOnDisableOrRemovedAndUntracked() {
        headset = ConnectedHeadset(pico = true)
        val removals = { headset.tob.calls.count { it == "pbsRemoveControllerHomeKey" } }

        headset.server.send("picoDevice:updateSettings", """{"pico_useDeviceSettings":true,"pico_disableMenuButton":true}""")
        assertTrue(TestSupport.pumpUntil { "pbsPropertySetHomeKey" in headset.tob.calls })
        // Turning device settings off removes the override once. Re-enabling them with the button
        // allowed removes it a second time.
        headset.server.send("picoDevice:updateSettings", """{"pico_useDeviceSettings":false}""")
        assertTrue(TestSupport.pumpUntil { removals() == 1 })
        headset.server.send("picoDevice:updateSettings", """{"pico_useDeviceSettings":true,"pico_disableMenuButton":false}""")
        assertTrue(TestSupport.pumpUntil { removals() == 2 })
        headset.service.socketListener.webSocket!!.cancel()

        // After those removals nothing is tracked, so the dropped connection makes no third
        // removal and logs instead.
        assertTrue(TestSupport.pumpUntil { TestSupport.log().contains("picoDevice: no tracked settings to revert") })
        assertEquals(2, removals())
    }
}
