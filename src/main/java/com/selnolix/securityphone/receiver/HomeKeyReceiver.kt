/*
 * Registers itself on the application context for ACTION_CLOSE_SYSTEM_DIALOGS and calls the
 * listener only when the broadcast's reason extra is homekey. register first undoes any earlier
 * registration.
 */
package com.selnolix.securityphone.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.selnolix.securityphone.NRtcApplication

/**
 * Tells its listener when the Home key closes the system dialogs.
 */
class HomeKeyReceiver : BroadcastReceiver() {
    private var listener: HomekeyListener? = null

    interface HomekeyListener {
        fun onHomekeyClick()
    }

    @Suppress("DEPRECATION")
    fun register(listener: HomekeyListener) {
        unRegister()
        this.listener = listener
        NRtcApplication.global.registerReceiver(this, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    fun unRegister() {
        // A null listener marks the receiver as unregistered; returning here avoids
        // unregisterReceiver throwing for a receiver that isn't registered.
        if (listener == null) return
        listener = null
        NRtcApplication.global.unregisterReceiver(this)
    }

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS && intent.getStringExtra("reason") == "homekey") {
            listener?.onHomekeyClick()
        }
    }
}
