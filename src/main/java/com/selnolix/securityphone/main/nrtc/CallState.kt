package com.selnolix.securityphone.main.nrtc

/**
 * Transitions shown: NO_CALL to PREPARING on start, back to NO_CALL on stop.
 */
enum class CallState {
    NO_CALL, //没有通话
    PREPARING, //准备通话 通话中 =》 准备通话
    CALLING //通话中 准备通话 =》 通话中
}
