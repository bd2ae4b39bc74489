/*
 * Callbacks a monitor screen receives about the TV's video, connection state and session errors.
 */
package com.selnolix.securityphone.main.nrtc

interface MonitorListener {
    fun onTvFirstFrameAvailable(rtcType: RtcFactory.RtcType)

    fun onTvOffline()

    fun onMeetingMemberOverflow()

    fun onLoginRepeatedly()

    fun onNetError()

    fun onTvVideoOff(hasVideo: Boolean)

    fun onConnectTimeOut()

    fun onDisconnect()

    fun onConnectSuccess()
}
