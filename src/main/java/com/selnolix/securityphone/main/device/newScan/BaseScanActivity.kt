/*
 * Base for scan screens: onCreate sets the subclass layout from getLayoutId and then calls
 * initData, so the views exist before data setup runs.
 */
package com.selnolix.securityphone.main.device.newScan

import android.os.Bundle

import com.selnolix.securityphone.base.BaseActivity

abstract class BaseScanActivity : BaseActivity() {

    abstract fun getLayoutId(): Int

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initData()
        initImmersionbar()
    }

    private fun initImmersionbar() {
    }

}
