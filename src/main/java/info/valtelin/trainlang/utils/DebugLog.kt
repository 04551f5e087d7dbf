/*
 * Writes debug and error messages to logcat under one shared tag.
 */
package info.valtelin.trainlang.utils

import android.util.Log

/**
 * アプリのログ出力。
 */
object DebugLog {
    private const val TAG = "trainlang"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
