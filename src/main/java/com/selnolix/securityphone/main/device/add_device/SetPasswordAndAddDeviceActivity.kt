/*
 * Screen that collects a password for a device and then binds the device to the account. Extras
 * built by getIntent supply the admin flag, serial, device name and nickname. initData reads them,
 * shows SetPasswordFragment and hooks its click to addDevice. The presenter calls back
 * onBindSuccess or onBindError, and success ends the screen with RESULT_OK.
 */
package com.selnolix.securityphone.main.device.add_device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.selnolix.securityphone.R
import com.selnolix.securityphone.base.BaseActivity
import com.selnolix.securityphone.common.SetPasswordFragment
import com.selnolix.securityphone.support.DeviceManager
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.widget.TitleBar

/**
 *输入密码界面 添加设备
 */
class SetPasswordAndAddDeviceActivity : BaseActivity(), AddDeviceView {

    private var isAdmin = false
    private val titleBar: TitleBar by lazy { findViewById<TitleBar>(R.id.title_bar) }
    private var sn: String = ""
    private var deviceName: String = ""
    private val presenter: AddDevicePresenter = AddDevicePresenter.Impl(this, lifecycle)

    /**
     * Lazy, so it is first built in initData after deviceName has been read from the intent;
     * touching it earlier would use the blank default name.
     */
    private val passwordFragment: SetPasswordFragment by lazy {
        SetPasswordFragment.newInstance(deviceName, true, "")
    }

    companion object {
        private const val IS_ADMIN = "is-admin"
        private const val SN = "sn"
        private const val NICK_NAME = "nick-name"
        private const val DEVICE_NAME = "device-name"

        fun getIntent(
            context: Context,
            isAdmin: Boolean,
            sn: String,
            deviceName: String,
            nickName: String
        ): Intent {
            return Intent(context, SetPasswordAndAddDeviceActivity::class.java)
                .putExtra(IS_ADMIN, isAdmin)
                .putExtra(SN, sn)
                .putExtra(DEVICE_NAME, deviceName)
                .putExtra(NICK_NAME, nickName)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)
        initData()
    }

    private fun initData() {
        isAdmin = intent.getBooleanExtra(IS_ADMIN, false)
        deviceName = intent.getStringExtra(DEVICE_NAME) ?: ""
        sn = intent.getStringExtra(SN) ?: ""
        titleBar.setOnClickListener { back() }//返回按钮的点击事件
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_container, passwordFragment)
            .commit()
        passwordFragment.onClickListener = {
            addDevice()
        }

        loadingDialog.setShadow()
    }

    /**
     *绑定设备
     */
    private fun addDevice() {
        showLoading(ResourceUtil.getString(R.string.loading), false)
        // The intent must carry the nick-name extra, because the non-null assertion throws if it
        // is absent.
        presenter.addDevice(sn, isAdmin, intent.getStringExtra(NICK_NAME)!!, passwordFragment.getPassword())
    }

    override fun onBindSuccess() {
        // Runs only after a successful bind, ahead of the success dialog.
        DeviceManager.start()

        showLoading(ResourceUtil.getString(R.string.bind_success), true, true)
        dismissLoadingDialog(3000) {
            // RESULT_OK lets the launching screen know the device was bound.
            setResult(Activity.RESULT_OK)
            finish()
        }

    }

    override fun onBindError(message: String?) {
        dismissLoadingDialog()
        toast(message ?: "请求发生未知错误")
    }

    /**
     * A back press and a title bar click both go through back(), which finishes without setting a
     * result.
     */
    override fun onBackPressed() {
        back()
    }

    private fun back() {
        finish()
    }
}
