package com.selnolix.securityphone.main.nrtc.model

/**
 * Reasons a monitor session can fail. These are carried in MonitorInfo.exception.
 */
enum class ExceptionType {

    /**网络异常*/
    EXCEPTION_NET,
    /**其他异常*/
    EXCEPTION_OTHER,
    /**电视端未接入摄像头*/
    TV_WITHOUT_CAMERA,
    /**电视端关闭摄像头*/
    TV_CAMERA_CLOSE,
    /**电视端摄像头被占用*/
    TV_CAMERA_CONFLICT,
    /**电视机关闭*/
    TV_SWITCH_OFF,
    /**用户拒接*/
    USER_DENIED,
    /**用户解绑*/
    USER_UNBIND,
    /**会议人数达上限*/
    MEETING_MEMBER_OVERFLOW,
}
