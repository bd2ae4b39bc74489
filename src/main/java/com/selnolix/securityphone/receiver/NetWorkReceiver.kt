/*
 * Forwards each connectivity broadcast to the listener given at construction. Registering and
 * unregistering are left to the caller, and the listener gets no details of the new network state.
 */
package com.selnolix.securityphone.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Tells its listener when the connectivity changes (registered for CONNECTIVITY_ACTION).
 */
class NetWorkReceiver(private val listener: NetWorkListener) : BroadcastReceiver() {

    interface NetWorkListener {
        fun netChanged()
    }

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) listener.netChanged()
    }
}
