/*
 * Sends debug and error messages to the Android log under one tag.
 */
package app.vpn

import android.util.Log

object Logger {
    private const val TAG = "AmneziaService"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
