package com.selnolix.securityphone.support

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.util.concurrent.Executors

private val uiHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * All background work shares one thread, so a slow block holds up every block queued after it.
 */
private val bgSingle by lazy { Executors.newSingleThreadExecutor() }

fun View.showKeyboard() {
    // Focus comes first, because showSoftInput only shows the keyboard for the focused view.
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Runs block on the main thread, after what is already queued there.
 */
fun ktxRunOnUi(block: () -> Unit) {
    uiHandler.post(block)
}

fun ktxRunOnUiDelay(delayMillis: Long, block: () -> Unit) {
    uiHandler.postDelayed(block, delayMillis)
}

/**
 * Runs block on one background thread, so blocks run one at a time in the order given.
 */
fun ktxRunOnBgSingle(block: () -> Unit) {
    bgSingle.execute(block)
}
