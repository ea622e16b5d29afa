/*
 * Logs errors under TAG only while isEnabled is true; the flag is global.
 */
package com.obnenor.gandalf.utils

import android.util.Log
import com.obnenor.gandalf.plugin.TAG

object Logger {

    var isEnabled: Boolean = true

    fun logError(message: String, error: Throwable? = null) {
        if (isEnabled) Log.e(TAG, message, error)
    }
}
