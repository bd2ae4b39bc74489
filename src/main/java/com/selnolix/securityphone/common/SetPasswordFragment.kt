/*
 * A four-box PIN entry screen where each EditText holds one digit. Typing a digit moves focus to
 * the next box, and delete in an empty box moves back and clears the box before it. The finish
 * button is enabled only when the joined text is four characters long. Clicking it calls
 * onClickListener and hides the keyboard. lastEt is the box currently highlighted, and the focus,
 * touch and key listeners all read and reassign it. newInstance must set its fields before the
 * view is created, and any given password is filled in 200 ms after setup.
 */
package com.selnolix.securityphone.common

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.selnolix.securityphone.R
import com.selnolix.securityphone.base.BaseFragment
import com.selnolix.securityphone.support.hideKeyboard
import com.selnolix.securityphone.support.showKeyboard
import com.selnolix.securityphone.utils.ResourceUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 输入4位数字密码
 */
class SetPasswordFragment : BaseFragment() {
    /**
     * The box drawn with the checked background. The touch listeners show the keyboard on this
     * box, so it is assigned before any listener is attached.
     */
    private lateinit var lastEt : EditText
    /**
     * These lazy lookups dereference view, so they are first touched in onContentViewCreated,
     * after createContentView has returned.
     */
    private val btnFinish by lazy { view!!.findViewById<Button>(R.id.btn_complete) }
    private val etPassword1 by lazy { view!!.findViewById<EditText>(R.id.et_password_1) }
    private val etPassword2 by lazy { view!!.findViewById<EditText>(R.id.et_password_2) }
    private val etPassword3 by lazy { view!!.findViewById<EditText>(R.id.et_password_3) }
    private val etPassword4 by lazy { view!!.findViewById<EditText>(R.id.et_password_4) }
    private val tvMessage1 by lazy { view!!.findViewById<TextView>(R.id.tv_message_1) }
    private val tvMessage2 by lazy { view!!.findViewById<TextView>(R.id.tv_message_2) }
    /**
     * The list order sets the digit order in getPassword, and the index steps used when moving
     * focus forward and back.
     */
    private val etList by lazy { listOf(etPassword1, etPassword2, etPassword3, etPassword4) }
    private var deviceName = ""
    private var password = ""
    private var isAddDevice = false              // 添加绑定设备

    var onClickListener : (() -> Unit)? = null

    companion object {
        /**
         * The fields are set directly on the new instance, which onContentViewCreated then reads.
         * A null password becomes empty, so the prefill step is skipped.
         */
        fun newInstance(deviceName : String, isAddDevice : Boolean = false, password : String? = "") = SetPasswordFragment().apply {
            this.deviceName = deviceName
            this.password = password ?: ""
            this.isAddDevice = isAddDevice
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_set_password, container, false)
    }

    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        btnFinish.isEnabled = false
        if (isAddDevice) {
            tvMessage1.text = ResourceUtil.getString(R.string.notify_set_tv_launch_password_1_add)
            if (tvMessage2.visibility != View.VISIBLE) {
                tvMessage2.visibility = View.VISIBLE
            }
        }
        // Runs after the optional add-device text swap, so both message variants get the device
        // name in place of the placeholder.
        tvMessage1.text = tvMessage1.text.toString().replace("xxx", deviceName)
        lastEt = etPassword1
        lastEt.post {
            val imm = etPassword1.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(lastEt, 0)
        }
        etPassword1.post {
            etPassword1.requestFocus()
            // 等输入框测量完成后再弹出键盘
            etPassword1.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val width = etPassword1.measuredWidth
                        val height = etPassword1.measuredHeight
                        // A global layout listener fires on every layout pass. It is removed on
                        // the first pass where the box has a real size, so the keyboard is shown
                        // once.
                        if (width > 0 && height > 0) {
                            etPassword1.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            etPassword1.showKeyboard()
                        }
                    }
                }
            )
        }
        etList.forEachIndexed { index, et ->
            et.setOnTouchListener { _, _ ->
                lastEt.showKeyboard()
                // Consuming the touch stops a tapped box from taking focus. For example, tapping
                // box 4 while box 2 is highlighted still sends input to box 2.
                true
            }
            et.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // lastEt still points at the previous box here. It is reassigned only after
                    // both backgrounds change; reassigning first would reset the new box instead.
                    lastEt.setBackgroundResource(R.drawable.bg_input_password_normal)        // 聚焦变化后恢复原来背景
                    et.setBackgroundResource(R.drawable.bg_input_password_checked)          // 聚焦的输入框切换为选中背景
                    lastEt = et
                }
            }
            et.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    val length = s.toString().length
                    // Only a non-empty change moves focus. For example, a digit typed into index 2
                    // focuses index 3, and the last box has nothing after it. Clearing a box
                    // leaves focus where it is.
                    if (length > 0) {
                        if (index < etList.size -1) {
                            etList[index + 1].requestFocus()
                        }
                    }
                    // Checked again after every edit, deletions included. For example, boxes "1",
                    // "2", "" and "4" give length 3, so the button stays disabled.
                    btnFinish.isEnabled = getPassword().length == 4
                }

            })
            // 删除键：当前框为空时回退到上一个输入框
            et.setOnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (event.keyCode == KeyEvent.KEYCODE_DEL) {
                        // Only when the focused box is already empty and is not the first. For
                        // example, with boxes "1", "2" and an empty third box focused, delete
                        // highlights box 2 and clears its "2". That clear runs afterTextChanged
                        // with length 0, so focus does not jump forward again.
                        if (et.text.toString().length == 0 && index > 0) {
                            et.setBackgroundResource(R.drawable.bg_input_password_normal)
                            lastEt = etList[index - 1]
                            lastEt.setBackgroundResource(R.drawable.bg_input_password_checked)
                            lastEt.requestFocus()
                            lastEt.setText("")
                        }
                    }
                }
                // Returning false lets the EditText still handle the key itself, so delete in a
                // non-empty box removes its digit as usual.
                false
            }
        }


        btnFinish.setOnClickListener {
            // Also guards against a click reaching this listener while the password is still
            // short.
            if (getPassword().length < 4) {
                toast(ResourceUtil.getString(R.string.please_complete_password))
                return@setOnClickListener
            }
            onClickListener?.invoke()
            btnFinish.hideKeyboard()
        }
        launch {
            delay(200)
            // Each setText below runs the box's afterTextChanged, which steps focus forward and
            // can enable the button once all four digits are in.
            if (password.length > 0) {
                val length: Int = password.length
                for (i in 0 until length) {
                    // One character per box, matched by position.
                    etList[i].setText(password[i].toString())
                }

                // Focus and the cursor are put on the last box twice: once after the pending posts
                // run, and once after the first measured layout.
                etPassword4.post {
                    lastEt = etPassword4
                    etPassword4.requestFocus()
                    etPassword4.setSelection(etPassword4.text.length)
                }
                etPassword4.viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            val width = etPassword4.measuredWidth
                            val height = etPassword4.measuredHeight
                            if (width > 0 && height > 0) {
                                etPassword4.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                lastEt = etPassword4
                                etPassword4.requestFocus()
                                etPassword4.setSelection(etPassword4.text.length)
                            }
                        }
                    }
                )
            }
        }
    }

    fun getPassword() : String {
        // Joins the boxes in list order. Empty boxes add nothing, so the length equals the number
        // of filled characters.
        var password = ""
        etList.forEach {
            password += it.text
        }
        return password
    }
}
