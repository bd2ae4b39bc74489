/*
 * Forwards debug and error messages to android.util.Log under the given tag.
 */
package com.selnolix.securityphone.utils

import android.util.Log

object KkLog {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
