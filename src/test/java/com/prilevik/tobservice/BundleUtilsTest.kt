/*
 * Tests BundleUtils. zipJson merges the asJson output of several models into one Bundle, keeping
 * each field's key and value type. findIn rebuilds a model from such a Bundle and gives null when
 * its keys are absent. simpleValue reads key_result_code as an int or a numeric string. The local
 * toMap turns a Bundle into a map so whole contents compare in one assertion.
 */
package com.prilevik.tobservice

import android.os.Bundle
import com.prilevik.tobservice.message.BundleUtils
import com.prilevik.tobservice.model.IPDModel
import com.prilevik.tobservice.model.OffLineSystemUpdateConfig
import com.prilevik.tobservice.model.TimingOnOffTimeModelTwo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundleUtilsTest {

    @Suppress("DEPRECATION")
    private fun Bundle.toMap() = keySet().associateWith { get(it) }

    @Test
    fun zipJsonPutsModelFieldsUnderTheirNamesWithTheirTypesAndFindInReadsThemBack() {
        val ota = OffLineSystemUpdateConfig().apply { otaFilePath = "/sdcard/ota.zip" }
        val bundle = BundleUtils.zipJson(TimingOnOffTimeModelTwo(7, 30, 1).asJson(), IPDModel(63.5f).asJson(), ota.asJson())

        // The map compares values with their types, so 63.5f must stay a Float and the ints must
        // stay Int.
        assertEquals(mapOf("hour" to 7, "minute" to 30, "repeat" to 1, "ipd" to 63.5f, "otaFilePath" to "/sdcard/ota.zip"), bundle.toMap())
        // With no models the Bundle is empty.
        assertTrue(BundleUtils.zipJson().isEmpty)
        val timing = BundleUtils.findIn(bundle, TimingOnOffTimeModelTwo::class.java)
        assertEquals(listOf(7, 30, 1), listOf(timing.hour, timing.minute, timing.repeat))
        assertEquals(63.5f, BundleUtils.findIn(bundle, IPDModel::class.java).ipd)
        assertNull(BundleUtils.findIn(Bundle(), IPDModel::class.java))
    }

    @Test
    fun simpleValueReadsTheResultCodeOrNullWhenMissingOrUnparseable() {
        fun result(value: String?) = Bundle().apply { if (value != null) putString("key_result_code", value) }

        assertEquals(3, BundleUtils.simpleValue(Bundle().apply { putInt("key_result_code", 3) }, Int::class.javaObjectType))
        assertEquals(4, BundleUtils.simpleValue(result("4"), Int::class.javaObjectType))
        // A null Bundle, a missing code and a non-numeric string each give null.
        for (bundle in listOf(null, result(null), result("granted"))) {
            assertNull(BundleUtils.simpleValue(bundle, Int::class.javaObjectType))
        }
    }
}
