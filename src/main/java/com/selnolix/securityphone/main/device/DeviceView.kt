/*
 * Callbacks through which the device presenter delivers the bound-device list, any error fetching
 * it, and the result of a TV manager lookup to the screen.
 */
package com.selnolix.securityphone.main.device

import com.selnolix.securityphone.base.IView
import com.selnolix.securityphone.network.entity.TvEntity
import com.selnolix.securityphone.network.entity.TvManagerEntity

interface DeviceView : IView {

    fun onGetBoundTvDevice(tvEntityList: List<TvEntity>, scan: Boolean)

    fun onGetBoundTvDeviceError(message: String?, t: Throwable?)

    fun onGetTvManager(tvManagerEntity: TvManagerEntity?, name: String)
}
