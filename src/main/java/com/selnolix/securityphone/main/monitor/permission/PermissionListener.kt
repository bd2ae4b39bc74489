package com.selnolix.securityphone.main.monitor.permission

import com.selnolix.securityphone.network.entity.TvEntity

/**
 * Callbacks from MonitorDeviceManager; at most one listener is held, and it is cleared on stop.
 */
interface PermissionListener {
    /** 设置电视*/
    fun setMonitorTv(tv: TvEntity)

    /** 更改电视*/
    fun changeMonitorTv(tv: TvEntity)

    /** 用户还没有绑定*/
    fun onDeviceEmptied()

    /** 找到设备*/
    fun onDeviceFound(tv: TvEntity)

    /** 电视被解绑 电视列表不为空*/
    fun onUserUnbind()

    /** 电视列表为空 并且本地 有电视存在 也就是说是 被解绑 点击就要提示*/
    fun onUserUnbindToast()

    /** 电视被重新绑定*/
    fun onUserRebind()

    /** 电视被禁用*/
    fun onUserDenied()

    /** 电视未开启*/
    fun onTvSwitchOff()

    /** 用户未登录*/
    fun onUserLogout()
}
