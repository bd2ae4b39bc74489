/*
 * Names two RTC backends, but createNRtc always builds the NetEase one.
 */
package com.selnolix.securityphone.main.nrtc

import android.content.Context

object RtcFactory {
    enum class RtcType {
        /** SEEU RTC */
        SEEU,

        /** 网易云信*/
        NETEASE
    }

    fun createNRtc(context: Context, rtcListener: BaseRtc.RtcListener): NetEaseRtc {
        return NetEaseRtc(context, rtcListener)
    }
}
