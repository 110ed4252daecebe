package com.ixvono.launcher

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Detects whether the app runs on a PICO headset.
 *
 * Detection runs once per process and is cached.
 */
object HeadsetCapabilities {

    /**
     * Null until the first call, then the result for the rest of the process.
     */
    private var cached: Boolean? = null

    fun isPicoHeadset(context: Context): Boolean {
        cached?.let { return it }
        val detected = detectPicoHeadset(context)
        cached = detected
        return detected
    }

    private fun detectPicoHeadset(context: Context): Boolean {
        // Manufacturer is checked first, then product name, then the installed package; the first
        // match wins.
        if (Build.MANUFACTURER.equals("PICO", ignoreCase = true)) return true
        if (Build.PRODUCT.uppercase().contains("PICO")) return true

        // Fallback: the PICO service package is installed
        return try {
            context.packageManager.getPackageInfo("com.picovr.tobservice", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
