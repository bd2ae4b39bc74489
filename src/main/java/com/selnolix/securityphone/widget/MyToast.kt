package com.selnolix.securityphone.widget

import android.content.Context
import android.widget.Toast

/**
 * A toast that replaces the one still showing instead of queueing behind it.
 */
object MyToast {
    /**
     * Only the last toast made here is kept; toasts made directly with Toast are never cancelled.
     */
    private var current: Toast? = null

    fun makeText(context: Context, text: String, duration: Int): Toast {
        current?.cancel()
        // Returned unshown; the caller still calls show().
        return Toast.makeText(context, text, duration).also { current = it }
    }
}
