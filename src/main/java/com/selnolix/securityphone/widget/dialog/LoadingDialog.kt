/*
 * Shows a spinner dialog that can switch to a completed state while still open. showDialog picks
 * the icon and the message and shows the dialog only if it is hidden. isRotating stops repeat
 * calls from restarting the spin, and dismiss resets it so the next showing spins again.
 */
package com.selnolix.securityphone.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.selnolix.securityphone.R

class LoadingDialog(context: Context) :
    Dialog(context) {
    private val icLoading by lazy { findViewById<ImageView>(R.id.ic_loading) }

    private val tvMessage by lazy { findViewById<TextView>(R.id.tv_message_1) }

    /**
     * Makes one full turn about the icon's centre each second and restarts forever.
     */
    private val animation by lazy {
        val animation = RotateAnimation(
            0f,
            360f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        animation.duration = 1000
        animation.repeatMode = Animation.RESTART
        animation.repeatCount = Animation.INFINITE
        AnimationSet(true).apply {
            addAnimation(animation)
        }
    }
    private var isRotating = false

    /**
     * There is no dim and no window background by default; setShadow adds both.
     */
    init {
        setContentView(R.layout.loading_dialog)
        window?.setDimAmount(0.0f)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    fun setShadow() {
        window?.setDimAmount(0.4f)
        window?.setBackgroundDrawableResource(R.color.total_black_30)
    }

    /**
     * For example, showDialog("Loading") starts the spin, and a second showDialog("Still loading")
     * only changes the text. showDialog("Done", true) then stops the spin and shows the done icon
     * while the dialog stays open.
     */
    fun showDialog(message: String, complete: Boolean = false) {
        if (!complete) {
            icLoading.setBackgroundResource(R.drawable.ic_loading)
            if (!isRotating) {
                icLoading.startAnimation(animation)
                isRotating = true
            }
        } else {
            isRotating = false
            icLoading.clearAnimation()
            icLoading.setBackgroundResource(R.drawable.ic_load_complete)
        }
        tvMessage.text = message
        if (!isShowing) {
            show()
        }
    }

    override fun dismiss() {
        super.dismiss()
        isRotating = false
        icLoading.clearAnimation()
    }
}
