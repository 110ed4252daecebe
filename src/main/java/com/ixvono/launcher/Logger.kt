/*
 * Sends the launcher's messages to Android's log at info, warning or error level, and one error
 * form also logs a throwable's stack trace.
 */
package com.ixvono.launcher

import android.util.Log

/**
 * The launcher's log, under the tag "HeroLauncher".
 */
object Logger {
    private const val TAG = "HeroLauncher"

    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    fun warn(msg: String) {
        Log.w(TAG, msg)
    }

    fun error(msg: String) {
        Log.e(TAG, msg)
    }

    fun error(msg: String, throwable: Throwable) {
        Log.e(TAG, msg, throwable)
    }
}
