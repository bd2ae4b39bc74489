/*
 * Collects a nickname for the signed-in account and sends it through SetNickNamePresenter. The
 * activity finishes with RESULT_OK only after the presenter reports success. An input filter and a
 * ten-character cap restrict the text while it is typed, and the complete button checks it again
 * before calling the presenter. The presenter answers through onSetNickNameSuccess, which stores
 * the nickname in UserPreference, or through onError.
 */
package com.selnolix.securityphone.common

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import com.selnolix.securityphone.R
import com.selnolix.securityphone.base.BaseActivity
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.utils.Util
import com.selnolix.securityphone.widget.TitleBar
import java.util.regex.Pattern

/**
 * 描述：设置昵称
 */
class SetNickNameActivity : BaseActivity(), SetNickNameView {

    private val titleBar by lazy { findViewById<TitleBar>(R.id.title_bar) }

    private val btnFinish by lazy { findViewById<Button>(R.id.btn_complete) }
    private val etNickName by lazy { findViewById<EditText>(R.id.et_nick_name) }

    /**
     * Built with this activity as the view and its lifecycle, so results come back through the
     * SetNickNameView callbacks below.
     */
    private val presenter: SetNickNamePresenter = SetNickNamePresenter.Impl(this, lifecycle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_nick_name)
        titleBar.showBack(false)
        btnFinish.setOnClickListener {
            val nickname = etNickName.text.toString()
            // Empty text and text flagged by Util.existSpChar each stop with a toast; only other
            // text shows the loading dialog, which onSetNickNameSuccess or onError later
            // dismisses.
            when {
                nickname.isEmpty() -> toast(ResourceUtil.getString(R.string.nick_name_cannot_empty))
                Util.existSpChar(nickname) -> toast(ResourceUtil.getString(R.string.modify_need_name))
                else -> {
                    showLoading(ResourceUtil.getString(R.string.requesting))
                    presenter.setNickName(nickname)
                }
            }
        }
        //限制输入特殊字符
        val inputFilter = object : InputFilter {
            var pattern: Pattern = Pattern.compile("[^a-zA-Z0-9\\u4E00-\\u9FA5_]")

            // Checks only the inserted chunk: if any character in it lies outside letters, digits,
            // underscore and the listed ideograph range, the whole chunk is replaced by nothing,
            // so pasting "ab!" inserts none of it; returning null keeps the insertion as typed.
            override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
                val matcher = pattern.matcher(source)
                return if (!matcher.find()) null else ""
            }
        }
        etNickName.filters = arrayOf(inputFilter)

        etNickName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    val input = s.toString()
                    // Text longer than ten characters is cut to its first ten and the cursor moved
                    // to the end; setText fires this listener again, but at length ten nothing
                    // more happens.
                    if (input.length > 10) {
                        etNickName.setText(input.substring(0, 10))
                        etNickName.setSelection(10)
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
    }

    override fun onSetNickNameSuccess(nickName: String) {
        UserPreference.nickName = nickName
        dismissLoadingDialog()
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onBackPressed() {
        // Back is refused until UserPreference holds a nickname, so this screen cannot be left
        // without one being set.
        if (UserPreference.nickName.isNotEmpty()) {
            super.onBackPressed()
        } else {
            toast(ResourceUtil.getString(R.string.please_setup_nick_name_first))
        }
    }

    override fun onError(message: String?, t: Throwable?) {
        dismissLoadingDialog()
        message?.let { toast(it) }
    }
}
