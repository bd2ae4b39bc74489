/*
 * Declares the callbacks a monitor screen receives about call progress, the TV microphone state,
 * video recording, snapshot results and low storage.
 */
package com.selnolix.securityphone.main.monitor

import com.selnolix.securityphone.base.IView
import com.selnolix.securityphone.main.nrtc.CallState
import com.selnolix.securityphone.main.nrtc.RtcFactory
import com.selnolix.securityphone.main.nrtc.TvMicState
import com.selnolix.securityphone.main.nrtc.model.MonitorFragmentInfo

interface MonitorView : IView {
    fun onCallPreparing()
    fun onFirstFrameAvailable(rtcType: RtcFactory.RtcType)
    fun onCallStart()
    fun onTvVideoReport(hasVideo:Boolean)
    fun onCallStop()
    fun onCallTime(time:Long)
    /**
     * Carries the call state and the TV microphone state together, so both icons can be refreshed
     * from a single update.
     */
    fun onRefreshIcon(callState: CallState, tvMicState: TvMicState)
    fun onLowStorageSpaceWarning()
    fun onMonitorStateChanged(monitorInfo: MonitorFragmentInfo)
    fun onVoiceBtn(state: TvMicState)
    fun onRecordTime(time:Long)
    fun onVideoRecordStart()
    fun onAvRecordRealStart()
    fun onVideoRecordStop()
    fun onSnapShotResult(filePath:String)
}
