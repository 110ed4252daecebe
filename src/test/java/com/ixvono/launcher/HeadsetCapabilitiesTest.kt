/*
 * Checks how HeadsetCapabilities.isPicoHeadset decides. A matching manufacturer in any case, a
 * product name containing the word, or the installed ToB service package each mark a headset, and
 * a plain device does not. The first answer is cached for the process, so each case runs after
 * TestSupport.freshProcess.
 */
package com.ixvono.launcher

import android.content.pm.PackageInfo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class HeadsetCapabilitiesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.freshProcess()

    @Test
    fun manufacturerOrProductNamePico() {
        // A lower-case manufacturer still counts, so the check ignores case.
        ShadowBuild.setManufacturer("pico")
        assertTrue(HeadsetCapabilities.isPicoHeadset(app))

        // A fresh process is needed between the two cases, because the first answer would
        // otherwise stay cached.
        TestSupport.freshProcess()
        ShadowBuild.setManufacturer("Other")
        // The product only contains the word inside a longer name, so the check matches a
        // substring.
        ShadowBuild.setProduct("A8110_pico_phoenix")
        assertTrue(HeadsetCapabilities.isPicoHeadset(app))
    }

    @Test
    fun installedPicoServiceMarksAHeadset() {
        // Installing the service package alone, with no build fields set, is enough.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.picovr.tobservice" })

        assertTrue(HeadsetCapabilities.isPicoHeadset(app))
    }

    @Test
    fun plainDeviceIsNotAHeadset() {
        assertFalse(HeadsetCapabilities.isPicoHeadset(app))
    }

    @Test
    fun resultIsCachedForTheProcess() {
        assertFalse(HeadsetCapabilities.isPicoHeadset(app))

        ShadowBuild.setManufacturer("PICO")

        // Changing the manufacturer after the first call has no effect, which shows the answer is
        // cached.
        assertFalse(HeadsetCapabilities.isPicoHeadset(app))
    }
}
