package com.selnolix.securityphone.main.device

import com.selnolix.securityphone.base.IView
import com.selnolix.securityphone.network.entity.ScanResultEntity

/**
 * Callbacks for the query of whether a scan is a first-time one; the failure callback receives
 * nullable values.
 */
interface ScanView : IView {

    /**
     *获取是否首次的数据
     */
    fun onGetIsFirstSuccess(result: ScanResultEntity)

    fun onGetIsFirstFailed(message: String?, t: Throwable?)
}
