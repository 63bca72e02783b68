/*
 * Sends debug, warning and error messages to logcat under one fixed tag; error can attach a
 * throwable's stack trace.
 */
package logging

import android.util.Log

/**
 * The document scanner's log, over android.util.Log.
 */
object Logger {
    private const val TAG = "DocumentReaderSDK"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
}
