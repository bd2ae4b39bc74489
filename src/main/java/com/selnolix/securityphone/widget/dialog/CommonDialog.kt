/*
 * Builds a two-button message dialog whose setters return the same instance, so calls can be
 * chained before show(). Both buttons dismiss the dialog until a click listener replaces that
 * behaviour.
 */
package com.selnolix.securityphone.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.selnolix.securityphone.R
import com.selnolix.securityphone.utils.ResourceUtil

class CommonDialog(context: Context) :
    Dialog(context) {

    private val tvTitle by lazy { findViewById<TextView>(R.id.tv_title) }

    private val tvMessage by lazy { findViewById<TextView>(R.id.tv_message_1) }

    private val btnNegative by lazy { findViewById<TextView>(R.id.btn_negative) }

    private val btnOk by lazy { findViewById<TextView>(R.id.btn_ok) }

    private val dividerButton by lazy { findViewById<View>(R.id.divider_button) }

    /**
     * The content view must be set before the lazy view lookups run. These default handlers only
     * dismiss.
     */
    init {
        setContentView(R.layout.dialog_common)
        btnNegative.apply {
            setOnClickListener {
                dismiss()
            }
        }
        btnOk.apply {
            setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * Also resets the positive text, so an earlier setPositiveText call is overwritten. Call
     * setPositiveText afterwards to keep custom text.
     */
    fun hideNegativeButton(): CommonDialog {
        if (btnNegative.visibility == View.VISIBLE) {
            btnNegative.visibility = View.GONE
        }
        if (dividerButton.visibility == View.VISIBLE) {
            dividerButton.visibility = View.GONE
        }
        btnOk.text = ResourceUtil.getString(R.string.ok_with_space)
        return this
    }

    fun setPositiveText(text: String): CommonDialog {
        btnOk.text = text
        return this
    }

    fun setNegativeText(text: String): CommonDialog {
        btnNegative.text = text
        return this
    }

    /**
     * Replaces the default dismiss handler, so the listener receives the dialog and must dismiss
     * it itself if it should close.
     */
    fun setPositiveClickListener(listener: (Dialog) -> Unit): CommonDialog {
        btnOk.apply {
            setOnClickListener { listener.invoke(this@CommonDialog) }
        }
        return this
    }

    /**
     * Follows the same replacement rule as the positive button.
     */
    fun setNegativeClickListener(listener: (Dialog) -> Unit): CommonDialog {
        btnNegative.apply {
            setOnClickListener { listener.invoke(this@CommonDialog) }
        }
        return this
    }

    /**
     * Writes to the layout's own title view, not to the window title.
     */
    fun setTitle(title: String): CommonDialog {
        tvTitle.text = title
        return this
    }

    fun setMessage(message: String): CommonDialog {
        tvMessage.text = message
        return this
    }

    fun setDialogCancelable(cancelable: Boolean): CommonDialog {
        setCancelable(cancelable)
        return this
    }
}
