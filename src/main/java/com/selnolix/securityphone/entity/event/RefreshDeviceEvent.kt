package com.selnolix.securityphone.entity.event

/**
 * 描述：刷新设备列表
 */
class RefreshDeviceEvent
