/*
 * Small helpers: a connectivity check, a Boolean-to-int mapping (true 1, false 0) and a vibration
 * through the application's global context.
 */
package com.selnolix.securityphone.utils

import android.content.Context
import android.net.ConnectivityManager
import android.os.Vibrator
import com.selnolix.securityphone.NRtcApplication

object CommonUtil {
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A null context, a missing service or no active network all give false.
        return manager?.activeNetworkInfo?.isConnected == true
    }

    fun booleanToInt(value: Boolean) = if (value) 1 else 0

    @Suppress("DEPRECATION")
    fun vibrate(milliseconds: Long) {
        (NRtcApplication.global.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(milliseconds)
    }
}
