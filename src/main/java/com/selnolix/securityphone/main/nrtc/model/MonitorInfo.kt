/*
 * Immutable monitoring snapshot: connected TV, MonitorState, an optional ExceptionType cause, and
 * the RtcFactory.RtcType in use.
 */
package com.selnolix.securityphone.main.nrtc.model

import com.selnolix.securityphone.main.nrtc.RtcFactory

class MonitorInfo(
    /**Rtc连接的电视端id*/
    val tvName: String?,
    val monitorState: MonitorState,
    val exception: ExceptionType?,
    val rtcType: RtcFactory.RtcType)
