/*
 * Keeps one shared BaseRtc engine for the TV connection and relays that engine's callbacks to
 * monitorListener. Each call attempt (setTv, retry, changeTv) goes through callTv, which restarts
 * a 60-second timeout and asks TvMessageReceiver on a background thread to call the TV.
 * connectToTvByNetEase creates or replaces the engine and joins the channel. onFirstFrameAvailable
 * cancels the timeout, and onDisconnect disposes the engine and runs any switch that changeTv
 * queued. Methods such as setTvVideoView, startAudio, setTvVoiceMute and startVideoRecord use rtc
 * without checking it, so connectToTvByNetEase must have created it first.
 */
package com.selnolix.securityphone.main.nrtc

import android.app.Activity
import android.view.View
import com.selnolix.securityphone.NRtcApplication
import com.selnolix.securityphone.main.monitor.tvmessage.TvMessageReceiver
import com.selnolix.securityphone.support.Constants
import com.selnolix.securityphone.support.ktxRunOnBgSingle
import com.selnolix.securityphone.utils.KkLog
import java.util.Timer
import java.util.TimerTask

object RtcManager : BaseRtc.RtcListener {
    //电视呼叫成功，到视频或音频显示出来
    private const val CONNECT_TIME = 60 * 1000L
    private const val CONNECT_TIME_OUT = 1
    /**
     * One Timer thread serves every attempt, so timeOut and its listener call run on that thread,
     * not the main thread.
     */
    private val timer: Timer = Timer()
    private lateinit var rtc: BaseRtc
    /**
     * Starts as an empty task so stopTimerOutTask can cancel it before any timeout was ever
     * scheduled.
     */
    private var timeOutTask: TimerTask = object : TimerTask() {
        override fun run() {
        }
    }
    /**
     * Pending TV switch that onDisconnect runs once and then clears.
     */
    private var connectAnotherTv: () -> Unit = {}
    var monitorListener: MonitorListener? = null
    /**
     * Counts consecutive zero-fps reports and is reset by any nonzero report or a successful
     * connect.
     */
    private var fps0Count = 0

    fun setTvVideoView(view: View) {
        rtc.setTvRender(view)
    }

    fun setTv(sn: String) {
        KkLog.d("kcq", "RtcManager-setTv-")
        if (::rtc.isInitialized) KkLog.d("kcq", "RtcManager-setTv-rtcState:" + rtc.rtcState)
        when {
            !::rtc.isInitialized -> callTv(sn)
            // Enum comparison follows RtcState declaration order: any state after OFFLINE means a
            // connection is already in progress, so no new call is made.
            rtc.rtcState > BaseRtc.RtcState.OFFLINE -> {
            }
            else -> callTv(sn)
        }
    }

    fun retry(sn: String) {
        KkLog.d("kcq", "RtcManager-retry-")
        if (::rtc.isInitialized) KkLog.d("kcq", "RtcManager-retry-" + rtc.rtcState)
        callTv(sn)
    }

    /**
     * 先断开电视，再建立连接
     */
    fun changeTv(sn: String) {
        KkLog.d("kcq", " -changeTv-")
        if (::rtc.isInitialized) {
            KkLog.d("kcq", "RtcManager-changeTv-rtcState:" + rtc.rtcState)
            // With no live connection the new TV is called at once; otherwise the call waits until
            // onDisconnect confirms the old one has closed.
            if (rtc.rtcState <= BaseRtc.RtcState.OFFLINE) {
                callTv(sn)
            } else {
                connectAnotherTv = { callTv(sn) }
                rtc.disconnectToServer()
            }
        } else {
            callTv(sn)
        }
    }

    private fun callTv(sn: String) {
        KkLog.d("kcq", "RtcManager-callTv-")
        // Cancelling first leaves only the newest attempt's timeout live, so an older attempt
        // cannot fire it.
        stopTimerOutTask()
        startTimerOutTask()
        ktxRunOnBgSingle {
            TvMessageReceiver.callTv(sn)
        }
    }

    fun onFragmentDestroy(activity: Activity) {

    }

    fun onViewOrientationChanged() {

    }

    fun connectToTvByNetEase(sn: String) {
        KkLog.d("kcq", "RtcManager-connectToTvByNetEase-")
        // A non-NetEase engine is disposed before a NetEase one replaces it, and an existing
        // NetEase engine is reused.
        if (!::rtc.isInitialized) {
            rtc = RtcFactory.createNRtc(NRtcApplication.global, this)
        } else if (rtc !is NetEaseRtc) {
            rtc.dispose()
            rtc = RtcFactory.createNRtc(NRtcApplication.global, this)
        }
        KkLog.d("kcq", "RtcManager-connectToTvByNetEase-rtcState:" + rtc.rtcState)
        // Init and join happen only from UNINITIAL, so repeated calls on an engine that is already
        // started do nothing.
        if (rtc.rtcState == BaseRtc.RtcState.UNINITIAL) {
            rtc.initEngine()
            rtc.joinTvChannel(sn)
        }
    }

    fun disConnectToTv() {
        if (::rtc.isInitialized) {
            KkLog.d("kcq", "RtcManager-disConnectToTv-rtcState:" + rtc.rtcState)
            if (rtc.rtcState == BaseRtc.RtcState.ONLINE) {
                rtc.disconnectToServer()
            }
        }
    }

    fun release() {
        if (::rtc.isInitialized) disConnectToTv()
        stopTimerOutTask()
    }

    fun onExitApp() {
        if (::rtc.isInitialized) {
            disConnectToTv()
        }
    }

    fun setTvVoiceMute(mute: Boolean) {
        rtc.setTvVoiceMute(mute)
    }

    fun startAudio() {
        rtc.startAudio()
    }

    fun stopAudio() {
        if (::rtc.isInitialized) {
            rtc.stopAudio()
        }
    }

    fun startVideoRecord(videoRecordListener: VideoRecordListener): Boolean {
        KkLog.d("kcq", "RtcManager-startVideoRecord-")
        return rtc.startVideoRecord(videoRecordListener)
    }

    fun stopVideoRecord() {
        KkLog.d("kcq", "RtcManager-stopVideoRecord-")
        if (::rtc.isInitialized) {
            rtc.stopVideoRecord()
        }
    }

    fun snapShot(callBack: (Boolean, String) -> Unit): Boolean {
        KkLog.d("kcq", "RtcManager-snapShot-")
        // Short-circuits to false when no engine exists, without calling screenShot.
        return ::rtc.isInitialized && rtc.screenShot(callBack)
    }

    fun currentRtcType(): RtcFactory.RtcType {
        // Reports NETEASE when no engine has been created yet.
        return if (::rtc.isInitialized) {
            if (rtc is NetEaseRtc) RtcFactory.RtcType.NETEASE else RtcFactory.RtcType.SEEU
        } else RtcFactory.RtcType.NETEASE
    }

    /**
     * Called from the timer thread: it disconnects only an ONLINE engine, then always notifies the
     * listener.
     */
    internal fun timeOut() {
        stopTimerOutTask()
        KkLog.d("kcq", "RtcManager-timeOut-")
        if (::rtc.isInitialized) {
            if (rtc.rtcState == BaseRtc.RtcState.ONLINE) {
                rtc.disconnectToServer()
            }
        }
        monitorListener?.onConnectTimeOut()
    }

    private fun startTimerOutTask() {
        KkLog.d("kcq", "RtcManager-startTimerOutTask-")
        // A cancelled TimerTask cannot be scheduled again, so each start builds a new task.
        timeOutTask = object : TimerTask() {
            override fun run() {
                timeOut()
            }
        }
        timer.schedule(timeOutTask, CONNECT_TIME)
    }

    private fun stopTimerOutTask() {
        KkLog.d("kcq", "RtcManager-stopTimerOutTask-")
        try {
            timeOutTask.cancel()
        } catch (e: Exception) {
            KkLog.d("kcq", "RtcManager-stopTimerOutTask-Error:${e.message}")
        }
    }

    /** ******************************************RtcListener */
    override fun initResult(success: Boolean) {
    }

    override fun connectResult(success: Boolean) {
        KkLog.d("kcq", "RtcManager-connectResult-result:$success")
        if (success) {
            fps0Count = 0
            TvMicManager.resetMicState()
            // Sets the shared refresh interval to 5000 ms once a connection succeeds.
            Constants.refreshTime = 5 * 1000L
            // 连接成功后先关闭声音
            rtc.setTvVoiceMute(true)
            monitorListener?.onConnectSuccess()
        }
    }

    override fun onTvJoined() {
        KkLog.d("kcq", "RtcManager-onTvJoined-")
    }

    override fun onFirstFrameAvailable() {
        KkLog.d("kcq", "RtcManager-onFirstFrameAvailable-")
        monitorListener?.onTvFirstFrameAvailable(RtcFactory.RtcType.NETEASE)
        // The first frame ends the attempt, so the pending timeout is cancelled.
        stopTimerOutTask()
    }

    override fun onFirstFrameRendered() {
        KkLog.d("kcq", "RtcManager-onFirstFrameRendered-")
    }

    override fun onTvLeft() {
        KkLog.d("kcq", "RtcManager-onTvLeft-")
        monitorListener?.onTvOffline()
    }

    override fun onError(code: Int) {
        KkLog.d("kcq", "RtcManager-onError-code:$code")
        // Error code 11001 is reported as member overflow, and every other code as a network
        // error.
        if (code == 11001) monitorListener?.onMeetingMemberOverflow() else monitorListener?.onNetError()
    }

    override fun onDisconnect() {
        KkLog.d("kcq", "RtcManager-onDisconnect-")
        stopAudio()
        // Order matters: the engine is disposed before the queued callTv runs, and the queue is
        // reset so the switch happens only once.
        if (rtc is NetEaseRtc) rtc.dispose()
        connectAnotherTv()
        connectAnotherTv = {}
        monitorListener?.onDisconnect()
    }

    override fun onKickedOut() { monitorListener?.onLoginRepeatedly() }

    override fun onFpsReport(fps: Int) {
        KkLog.d("kk", "RtcManager-onFpsReport-fps:$fps,fps0Count:${fps0Count}")
        // For example, the first zero report does nothing, the second to thirtieth report video
        // off, and from the thirty-first on each zero reports the TV offline.
        if (fps == 0) {
            fps0Count++
            if (fps0Count > 30) {
                monitorListener?.onTvOffline()
            } else if (fps0Count >= 2) {
                monitorListener?.onTvVideoOff(false)
            }
        } else {
            // A nonzero frame rate clears the streak and reports video on again.
            fps0Count = 0
            monitorListener?.onTvVideoOff(true)
        }
    }
}
