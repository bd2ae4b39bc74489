package com.selnolix.securityphone.main.nrtc

/**
 * @des tv端的mic是否可用此时
 */
enum class TvMicState {
    USABLE, //可用
    PREPARING, //准备中
    UNUSABLE  //不可用
}
