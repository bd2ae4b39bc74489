/*
 * Receives the result of a device bind request from the presenter.
 */
package com.selnolix.securityphone.main.device.add_device

import com.selnolix.securityphone.base.IView

/**
 *设备绑定的回调
 */
interface AddDeviceView : IView {

    fun onBindSuccess()

    fun onBindError(message: String?)
}
