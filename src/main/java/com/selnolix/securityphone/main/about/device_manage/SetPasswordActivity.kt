/*
 * Lets the user set a device's password. The launching screen passes the device name, serial and
 * current password in the intent, a SetPasswordFragment collects the new value, and
 * SetPasswordPresenter sends it. The presenter answers through the SetPasswordView callbacks. On
 * success the activity returns RESULT_OK with the new password and closes; on failure it only
 * shows the error text.
 */
package com.selnolix.securityphone.main.about.device_manage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.selnolix.securityphone.R
import com.selnolix.securityphone.base.BaseActivity
import com.selnolix.securityphone.common.SetPasswordFragment
import com.selnolix.securityphone.utils.UMEventStatistics
import com.selnolix.securityphone.widget.TitleBar

class SetPasswordActivity : BaseActivity(), SetPasswordView {

    companion object {
        private const val DEVICE_NAME = "device-name"
        private const val SN = "sn"
        /**
         * Public because the same key carries the current password into this screen and the new
         * password back in the result intent.
         */
        const val PASSWORD = "password"

        fun getIntent(context: Context, deviceName: String, sn: String, password: String): Intent {
            return Intent(context, SetPasswordActivity::class.java)
                    .putExtra(PASSWORD, password)
                    .putExtra(DEVICE_NAME, deviceName)
                    .putExtra(SN, sn)
        }
    }

    private val titleBar: TitleBar by lazy { findViewById<TitleBar>(R.id.title_bar) }

    private lateinit var deviceName: String
    private lateinit var sn: String
    /**
     * Must be read only after initData assigns deviceName, because reading the lateinit field
     * earlier throws.
     */
    private val passwordFragment: SetPasswordFragment by lazy { SetPasswordFragment.newInstance(deviceName, false, intent.getStringExtra(PASSWORD)) }
    private val presenter = SetPasswordPresenter.Impl(this, lifecycle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_password)
        initData()
    }

    private fun initData() {
        deviceName = intent.getStringExtra(DEVICE_NAME)?:""
        titleBar.setTitle(deviceName)
        sn = intent.getStringExtra(SN)?:""
        supportFragmentManager.beginTransaction().replace(R.id.page_holder, passwordFragment).commit()

        // Sends the fragment's current entry with the serial read above. If the serial extra is
        // missing, that serial is an empty string.
        passwordFragment.onClickListener = {
            presenter.updatePassword(sn, passwordFragment.getPassword())
        }
    }

    override fun onUpdatePasswordSuccess(password: String) {
        UMEventStatistics.event(this, "change_passward")
        setResult(Activity.RESULT_OK, Intent().putExtra(PASSWORD, password))
        finish()
    }

    override fun onRequestError(message: String?, t: Throwable?) {
        message?.let { toast(it) }
    }
}
