/*
 * Runs live monitoring of the selected TV for the phone UI. It turns app foreground and background
 * events, device selection, TV-side reports, RTC connection callbacks and network changes into a
 * MonitorState plus an ExceptionType, and pushes these to the optional monitorView. User taps for
 * sound, talking, recording and snapshots are mapped onto CallManager and TvMicManager state and
 * onto RtcManager calls. One java.util.Timer runs the per-second record and call counters and a
 * two-second mic-request check, so those task bodies run on the timer thread. onEnterApp registers
 * this object with RtcManager, MonitorDeviceManager and TvMessageReceiver, and onExitApp stops
 * them and releases media.
 */
package com.selnolix.securityphone.main.nrtc

import android.content.IntentFilter
import android.util.Log

import com.selnolix.securityphone.NRtcApplication
import com.selnolix.securityphone.NrtcActivityManager
import com.selnolix.securityphone.R
import com.selnolix.securityphone.base.BaseActivity
import com.selnolix.securityphone.main.MainActivity
import com.selnolix.securityphone.main.monitor.AppForegroundListener
import com.selnolix.securityphone.main.monitor.MonitorFragment
import com.selnolix.securityphone.main.monitor.MonitorView
import com.selnolix.securityphone.main.monitor.permission.MonitorDeviceManager
import com.selnolix.securityphone.main.monitor.permission.PermissionListener
import com.selnolix.securityphone.main.monitor.tvmessage.MeetingType
import com.selnolix.securityphone.main.monitor.tvmessage.TvMessageReceiver
import com.selnolix.securityphone.main.monitor.tvmessage.TvReportListener
import com.selnolix.securityphone.main.nrtc.event.SetDeviceEvent
import com.selnolix.securityphone.main.nrtc.model.ExceptionType
import com.selnolix.securityphone.main.nrtc.model.MonitorFragmentInfo
import com.selnolix.securityphone.main.nrtc.model.MonitorInfo
import com.selnolix.securityphone.main.nrtc.model.MonitorState
import com.selnolix.securityphone.main.nrtc.model.RecordInfo
import com.selnolix.securityphone.main.nrtc.model.ViewBtnInfo
import com.selnolix.securityphone.network.entity.TvEntity
import com.selnolix.securityphone.network.mqtt.MqttManager
import com.selnolix.securityphone.network.service.PrivacyNetworkRequest
import com.selnolix.securityphone.receiver.NetWorkReceiver
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.support.DeviceManager
import com.selnolix.securityphone.support.ktxRunOnUi
import com.selnolix.securityphone.support.ktxRunOnUiDelay
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.utils.CommonUtil
import com.selnolix.securityphone.utils.KkLog
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.utils.UMEventStatistics
import com.selnolix.securityphone.utils.Util

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

/**
 * A Kotlin object, so there is one instance per process, and its init block, including the
 * broadcast registration, runs on first access.
 */
object MonitorManager : PermissionListener,
    AppForegroundListener,
    MonitorListener,
    TvReportListener,
    VideoRecordListener,
    NetWorkReceiver.NetWorkListener {

    /**
     * Every UI update goes through a safe call, so updates are dropped while no view is attached.
     * In onTvFirstFrameAvailable a missing view leads to the float icon being shown instead.
     */
    var monitorView: MonitorView? = null
    /**
     * Delivers connectivity broadcasts back to netChanged. It is registered in init against the
     * application context.
     */
    private val netWorkReceiver: NetWorkReceiver
    /**
     * Starts as IDLE. All writes go through setCurrentState so that the exception-reset rule is
     * applied.
     */
    private var currentState: MonitorState = MonitorState.IDLE
    /**
     * Only meaningful while currentState is EXCEPTION. The camera and offline handlers compare its
     * ordinal, so the declaration order of ExceptionType acts as a priority.
     */
    private var currentException: ExceptionType = ExceptionType.EXCEPTION_OTHER
    /**
     * isRecording is set to true in startVideoRecord and cleared only in the onVideoRecordStop
     * callback. recordTime counts seconds and is zeroed by resetVideoRecord.
     */
    private val recordInfo: RecordInfo
    /**
     * One timer thread runs every task scheduled here. Their callbacks, including monitorView
     * calls, therefore run off the UI thread.
     */
    private val timer: Timer
    /**
     * A cancelled TimerTask cannot be scheduled again, so each recording start builds a new task
     * and stores it here for later cancellation.
     */
    private var recordTimerTask: TimerTask
    /**
     * Replaced on every startAudio. stopAudio cancels whichever task is current.
     */
    private var callTimerTask: TimerTask
    /**
     * Replaced on each monitoring-sound request, so that at most one pending two-second check is
     * referenced.
     */
    private var recoveryTimerTask: TimerTask
    /**
     * The pending six-second offline timeout. retry and onTvFirstFrameAvailable cancel it.
     */
    private var delayExceptionJob: Job? = null
    /**
     * Epoch milliseconds. The initial 0 means the first tap always passes the one-second check.
     */
    private var lastClickTime: Long = 0   //避免快速点击
    /**
     * Set in onConnectSuccess and read in onDisconnect. If a disconnect arrives without a prior
     * success, the reported duration is measured from 0 or from an older connect.
     */
    private var connectTime: Long = 0

    /**
     * Relies on the enum's natural order: any state declared before EXCEPTION clears the stored
     * exception. EXCEPTION itself leaves it untouched, so setCurrentException can assign the type
     * afterwards.
     */
    private fun setCurrentState(value: MonitorState) {
        KkLog.d("kcq", "MonitorManager-setCurrentState:$value")
        // Example: after TV_CAMERA_CONFLICT, moving to PREPARING resets currentException to
        // EXCEPTION_OTHER, assuming PREPARING is declared before EXCEPTION.
        if (value < MonitorState.EXCEPTION) currentException = ExceptionType.EXCEPTION_OTHER
        currentState = value
    }

    init {
        recordInfo = RecordInfo(false, 0)
        timer = Timer()
        // A placeholder that is never scheduled. It exists so that resetVideoRecord can call
        // cancel before any recording has started.
        recordTimerTask = object : TimerTask() {
            override fun run() {
                recordInfo.recordTime++
                monitorView?.onRecordTime(recordInfo.recordTime)
            }
        }

        // An empty placeholder, so that stopAudio, which releaseRtc and onExitApp call even with
        // no call, has a task to cancel.
        callTimerTask = object : TimerTask() {
            override fun run() {
            }
        }

        // An empty placeholder, so that the first monitoring-sound request can cancel it before
        // replacing it.
        recoveryTimerTask = object : TimerTask() {
            override fun run() {
            }
        }

        //监听网络变化
        netWorkReceiver = NetWorkReceiver(this)
        // Listens for the platform connectivity broadcast. The receiver then calls netChanged on
        // this object.
        val filter = IntentFilter()
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
        NRtcApplication.global.registerReceiver(netWorkReceiver, filter)
    }

    //声音
    fun setTvVoice() {
        // Debounce of 1000 ms shared through lastClickTime with callTv and startVideoRecord. A
        // tap within one second of any of those actions is ignored.
        if(System.currentTimeMillis() - lastClickTime < 1000) return else lastClickTime = System.currentTimeMillis()
        // With no current TV the tap does nothing, although lastClickTime has already been updated
        // above.
        MonitorDeviceManager.currentTv?.let {
            // During a call, in any state other than NO_CALL, the sound toggle works on
            // CallManager.tvMicState. Otherwise it works on TvMicManager's monitoring mic state.
            if (CallManager.callState != CallState.NO_CALL) {
                when (CallManager.tvMicState) {
                    // The state becomes PREPARING right away. onTvMicUsable later promotes it to
                    // USABLE and unmutes.
                    TvMicState.UNUSABLE -> {
                        CallManager.tvMicState = TvMicState.PREPARING
                        TvMicManager.requestTvMic(it.tvInfo.sn)
                    }
                    // Turning sound off also ends any recording, because videoRecordFun requires a
                    // usable mic to record.
                    TvMicState.USABLE -> {
                        TvMicManager.noNeedMic(it.tvInfo.sn)
                        CallManager.tvMicState = TvMicState.UNUSABLE
                        if (recordInfo.isRecording) {
                            stopVideoRecord()
                        }
                    }
                    else -> {}
                }
                monitorView?.onVoiceBtn(getTvVoiceState())
            }
            //监听情况
            else {
                // Monitoring-only branch: no call is active.
                when (TvMicManager.getTvMicState()) {
                    TvMicState.UNUSABLE -> {
                        TvMicManager.requestTvMic(it.tvInfo.sn)
                        // Cancels the previous check so that an earlier request cannot time out
                        // against this new one.
                        recoveryTimerTask.cancel()
                        recoveryTimerTask = object : TimerTask() {
                            override fun run() {
                                // Runs 2000 ms later on the timer thread. If onTvMicUsable has not
                                // moved the state out of PREPARING, the mic is released and the
                                // button is shown as unusable. Only the toast is posted to the UI
                                // thread.
                                if (TvMicManager.getTvMicState() == TvMicState.PREPARING) {
                                    TvMicManager.noNeedMic(it.tvInfo.sn)
                                    monitorView?.onVoiceBtn(TvMicState.UNUSABLE)
                                    ktxRunOnUi { toast("\"声音\"请求失败",true) }
                                }
                            }
                        }
                        timer.schedule(recoveryTimerTask, 2000)
                    }
                    // The TV sound is muted locally before the mic is released.
                    TvMicState.USABLE -> {
                        RtcManager.setTvVoiceMute(true)
                        TvMicManager.noNeedMic(it.tvInfo.sn)
                        if (recordInfo.isRecording) {
                            stopVideoRecord()
                        }
                    }
                    else -> {}
                }
                // getTvVoiceState reads the call-side state or the monitoring-side state depending
                // on whether a call exists.
                monitorView?.onVoiceBtn(getTvVoiceState())
            }
        }
    }

    //通话
    fun callTv() {
        // Shares the one-second window with setTvVoice and startVideoRecord.
        if(System.currentTimeMillis() - lastClickTime < 1000) return  else lastClickTime = System.currentTimeMillis()

        UMEventStatistics.event(NRtcApplication.global,UMEventStatistics.EVENT_MONITOR_COMMUNICATE)
        when (CallManager.callState) {
            // The call only becomes CALLING when onTvMicUsable arrives. currentTv!! throws if no
            // TV is selected.
            CallState.NO_CALL -> {
                monitorView?.onCallPreparing()
                CallManager.callTvStart(MonitorDeviceManager.currentTv!!.tvInfo.sn)
                monitorView?.onVoiceBtn(getTvVoiceState())
            }
            // A tap while the call is still preparing cancels it and releases the requested mic.
            CallState.PREPARING -> {
                CallManager.callTvOver()
                TvMicManager.noNeedMic(MonitorDeviceManager.currentTv!!.tvInfo.sn)
                monitorView?.onVoiceBtn(getTvVoiceState())
                monitorView?.onCallStop()
            }
            // The duration is reported before stopAudio, because stopAudio resets callTimer to 0.
            CallState.CALLING -> {
                UMEventStatistics.eventCommunicateDuration(NRtcApplication.global,CallManager.callTimer)
                // When monitoring sound is off, the TV mic was held only for this call, so it is
                // muted and released. When monitoring sound is on, the mic is kept.
                if (TvMicManager.getTvMicState() == TvMicState.UNUSABLE) {
                    RtcManager.setTvVoiceMute(true)
                    TvMicManager.noNeedMic(MonitorDeviceManager.currentTv!!.tvInfo.sn)
                }
                // Resets the call-side mic state so that the next call starts from UNUSABLE.
                CallManager.tvMicState = TvMicState.UNUSABLE
                if (recordInfo.isRecording) {
                    stopVideoRecord()
                }
                stopAudio()
                monitorView?.onCallStop()
                monitorView?.onVoiceBtn(getTvVoiceState())
            }
        }
    }

    //录像
    fun videoRecordFun() {
        Log.d("crh", "videoRecordFun: CallManager.tvMicState :"+ CallManager.tvMicState+",TvMicManager.tvMicState:"+TvMicManager.getTvMicState())
        // Recording is allowed when either the call-side or the monitoring-side mic state is
        // USABLE.
        if(CallManager.tvMicState != TvMicState.USABLE && TvMicManager.getTvMicState() != TvMicState.USABLE){
            toast("录制需要开启\"声音\"",true)
            return
        }
        // Works as a toggle. The start path does its own one-second check inside startVideoRecord.
        if (!recordInfo.isRecording) {
            startVideoRecord()
        } else stopVideoRecord()
    }

    //截图
    fun screenShot() {
        // The result arrives through the callback and reaches onSnapShotResult. The returned value
        // is only logged.
        val snapShotResult = RtcManager.snapShot { success, filePath -> onSnapShotResult(success, filePath) }
        KkLog.d("kcq", "MonitorManager-screenShot-$snapShotResult")
    }

    //------------------------------------监听情况----------------------------------------------
    //App进前台启动监听
    override fun onEnterApp() {
        KkLog.d("kcq", "MonitorManager-onEnterApp-")
        // Without a network the state becomes EXCEPTION_NET. Otherwise it becomes IDLE, which also
        // clears any stored exception.
        if (!CommonUtil.isNetworkAvailable(NRtcApplication.global)) setCurrentException(ExceptionType.EXCEPTION_NET)
        else setCurrentState(MonitorState.IDLE)
        MqttManager.connect()
        RtcManager.monitorListener = this
        // Registers this object with the device manager and the TV message receiver. onExitApp
        // stops both.
        MonitorDeviceManager.start(this)
        TvMessageReceiver.start(this)
        FloatIconManager.init()
    }

    //App退后台停止监听
    override fun onExitApp() {
        KkLog.d("kcq", "MonitorManager-onExitApp-")
        MonitorDeviceManager.stop()
        TvMicManager.resetMicState()
        stopAudio()
        if (recordInfo.isRecording) stopVideoRecord()
        RtcManager.onExitApp()
        TvMessageReceiver.stop()
        FloatIconManager.hideFloatIcon()
        FloatIconManager.dispose()
        MqttManager.disconnect()
    }

    //发现新设备:状态+设备
    override fun onDeviceFound(tvEntity: TvEntity) {
        KkLog.d("kcq", "MonitorManager-onDeviceFound-")
        // Checks run in priority order: network, then user permission, then the TV switch. The
        // SetDeviceEvent is posted whatever the outcome, and state is left unchanged when all
        // checks pass.
        if (!CommonUtil.isNetworkAvailable(NRtcApplication.global)) setCurrentException(ExceptionType.EXCEPTION_NET)
        else if (!tvEntity.isPermitted) setCurrentException(ExceptionType.USER_DENIED)
        else if (!tvEntity.isTvOpenPermission) setCurrentException(ExceptionType.TV_SWITCH_OFF)
        EventBus.getDefault().post(SetDeviceEvent(false))
    }

    //设置设备:状态
    override fun setMonitorTv(tvEntity: TvEntity) {
        KkLog.d("kcq", "MonitorManager-setMonitorTv-")
        // Connects only from IDLE, so repeated calls while preparing, connected or in exception do
        // not start RTC again. Unlike changeMonitorTv, this method does not check the network.
        if (!tvEntity.isPermitted) setCurrentException(ExceptionType.USER_DENIED)
        else if (!tvEntity.isTvOpenPermission) setCurrentException(ExceptionType.TV_SWITCH_OFF)
        else if (currentState == MonitorState.IDLE) {
            setCurrentPreparing()
            RtcManager.setTv(tvEntity.sn)
        }
    }

    //更改设备:状态
    override fun changeMonitorTv(tvEntity: TvEntity) {
        UMEventStatistics.event(NRtcApplication.global,UMEventStatistics.EVENT_CHANGE_DEVICE)
        if (!CommonUtil.isNetworkAvailable(NRtcApplication.global)) setCurrentException(ExceptionType.EXCEPTION_NET)
        else if (!tvEntity.isPermitted) setCurrentException(ExceptionType.USER_DENIED)
        else if (!tvEntity.isTvOpenPermission) setCurrentException(ExceptionType.TV_SWITCH_OFF)
        else {
            // Here RTC is switched before the state becomes PREPARING, the reverse of
            // setMonitorTv.
            RtcManager.changeTv(tvEntity.sn)
            setCurrentPreparing()
        }
    }

    //重试:状态+设备
    fun retry() {
        KkLog.d("kcq", "MonitorManager-retry-currentTv:${MonitorDeviceManager.currentTv?.tvInfo}")
        // When there is no network the method returns before the pending offline timeout is
        // cancelled.
        if (!CommonUtil.isNetworkAvailable(NRtcApplication.global)) {
            setCurrentException(ExceptionType.EXCEPTION_NET)
            return
        }
        // Cancelling stops an earlier six-second timeout from forcing EXCEPTION_OTHER onto this
        // new attempt.
        if (delayExceptionJob?.isActive == true) delayExceptionJob?.cancel()
        // With no current TV, nothing beyond the cancel happens.
        MonitorDeviceManager.currentTv?.tvInfo?.let {
            if (!it.isPermitted) setCurrentException(ExceptionType.USER_DENIED)
            else if (!it.isTvOpenPermission) setCurrentException(ExceptionType.TV_SWITCH_OFF)
            else {
                RtcManager.retry(it.sn)
                setCurrentPreparing()
            }
        }
    }

    //电视开关:状态
    override fun onTvSwitchOff() {
        // This and the next two handlers release media first and then record the exception.
        releaseRtc()
        setCurrentException(ExceptionType.TV_SWITCH_OFF)
    }

    //用户拒绝:状态
    override fun onUserDenied() {
        releaseRtc()
        setCurrentException(ExceptionType.USER_DENIED)
    }

    //用户解绑:状态
    override fun onUserUnbind() {
        releaseRtc()
        setCurrentException(ExceptionType.USER_UNBIND)
    }

    //用户注销:状态
    override fun onUserLogout() {
        // Logout releases media but leaves currentState unchanged.
        releaseRtc()
        FloatIconManager.hideFloatIcon()
    }

    //用户绑定:状态
    override fun onUserRebind() {
        // Only returns to IDLE. A new connection needs setMonitorTv, changeMonitorTv or retry.
        setCurrentState(MonitorState.IDLE)
    }

    //设备列表为空:状态
    override fun onDeviceEmptied() {
        KkLog.d("kcq", "MonitorManager-onDeviceEmptied-当前设备为空")
        setCurrentState(MonitorState.IDLE)
        releaseRtc()
        FloatIconManager.hideFloatIcon()
        //提示设备为空
        EventBus.getDefault().post(SetDeviceEvent(true))
    }

    //用户解绑:提示
    override fun onUserUnbindToast() {
        toast(ResourceUtil.getString(R.string.monitor_exception_unbind),false)
    }
    //---------------------------------------------------------------------------------------

    //------------------------------------ 监听电视端状态----------------------------------------------
    //监听异常类型:状态+提示
    internal fun setCurrentException(exceptionType: ExceptionType) {
        KkLog.d("kcq", "MonitorManager-setCurrentException-exceptionType:$exceptionType")
        // A toast appears only on entering EXCEPTION. Later exceptions while already in EXCEPTION
        // replace the type silently.
        when (currentState) {
            MonitorState.EXCEPTION -> {
            }
            else -> when (exceptionType) {
                ExceptionType.USER_UNBIND -> {
                    toast(ResourceUtil.getString(R.string.monitor_exception_unbind),false)
                }
                else -> {
                    toast(ResourceUtil.getString(R.string.monitor_exception),false)
                }
            }
        }
        // Entering EXCEPTION does not reset currentException in setCurrentState, so the assignment
        // below keeps the new type.
        setCurrentState(MonitorState.EXCEPTION)
        currentException = exceptionType
        FloatIconManager.hideFloatIcon()
        monitorView?.onMonitorStateChanged(getMonitorFragmentInfo())
    }

    //设置监听准备中状态
    private fun setCurrentPreparing() {
        // Every path into PREPARING also refreshes the view with the full fragment info.
        setCurrentState(MonitorState.PREPARING)
        monitorView?.onMonitorStateChanged(getMonitorFragmentInfo())
    }

    //SDK->监听状态:SDK状态变化
    override fun onTvFirstFrameAvailable(rtcType: RtcFactory.RtcType) {
        KkLog.d("kcq", "MonitorManager-onTvFirstFrameAvailable-")
        // The serial passed here is null if no TV is selected.
        UMEventStatistics.eventMonitorSuccess(NRtcApplication.global,UserPreference.openId.toString(),MonitorDeviceManager.currentTv?.tvInfo?.sn,rtcType.name)
        setCurrentState(MonitorState.NORMAL)
        if (delayExceptionJob?.isActive == true) {
            delayExceptionJob?.cancel()
        }
        // The lambda runs when the left side is null, which includes monitorView being null. In
        // that case the float icon is shown.
        monitorView?.onFirstFrameAvailable(rtcType)
                ?:{
                KkLog.d("kcq", "MonitorManager-onTvFirstFrameAvailable-")
                FloatIconManager.showFloatIcon()
            }()

        // For the SEEU type, call audio is resumed, the mute setting is reapplied to match the
        // current voice state, and any running recording is stopped.
        if (rtcType == RtcFactory.RtcType.SEEU) {
            if (CallManager.callState == CallState.CALLING) RtcManager.startAudio()
            when (getTvVoiceState()) {
                TvMicState.USABLE -> RtcManager.setTvVoiceMute(false)
                TvMicState.UNUSABLE -> RtcManager.setTvVoiceMute(true)
                else -> {}
            }
            if (recordInfo.isRecording) stopVideoRecord()
        }
    }

    //电视无画面:状态
    override fun onTvVideoOff(hasVideo: Boolean) {
        KkLog.d("kk", "MonitorManager-onTvVideoOff-hasVideo:$hasVideo-currentState:${currentState.name}")
        // Video on/off reports reach the view only while state is NORMAL.
        if(currentState == MonitorState.NORMAL) monitorView?.onTvVideoReport(hasVideo)
    }

    //------------------------------------连接失败:数据统计----------------------------------------------
    override fun onConnectTimeOut() {
        // Puts the state into EXCEPTION_OTHER and reports the failure with code "-1" and the
        // current RTC type.
        setCurrentException(ExceptionType.EXCEPTION_OTHER)
        UMEventStatistics.eventMonitorFail(NRtcApplication.global,
            UserPreference.openId.toString(),
            MonitorDeviceManager.currentTv?.tvInfo?.sn,
            Util.getFormatTime(),
            RtcManager.currentRtcType().name,
            "-1"
        )
    }

    //------------------------------------监听电视端状态----------------------------------------------
    //电视掉线:状态
    override fun onTvOffline() {
        KkLog.d("kcq", "MonitorManager-onTvOffline-currentState:${currentState.name}")
        // Any live view is told there is no video, then device discovery restarts and media is
        // released.
        if(currentState == MonitorState.NORMAL) monitorView?.onTvVideoReport(false)
        DeviceManager.start()
        releaseRtc()
        // An existing exception is kept, and no timeout is started.
        if(currentState == MonitorState.EXCEPTION)
            return
        //延时提示异常
        if (delayExceptionJob?.isActive == true) delayExceptionJob?.cancel()
        // Runs on GlobalScope, off the UI thread. Example: if the TV comes back and a first frame
        // arrives at 3 s, the job is cancelled and NORMAL stays.
        delayExceptionJob = GlobalScope.launch {
            delay(6000)
            // After 6000 ms, EXCEPTION_OTHER is forced unless the state is already an exception
            // declared after EXCEPTION_OTHER.
            if (currentState != MonitorState.EXCEPTION
                || currentState == MonitorState.EXCEPTION && currentException.ordinal <= ExceptionType.EXCEPTION_OTHER.ordinal
            ) {
                RtcManager.release()
                setCurrentException(ExceptionType.EXCEPTION_OTHER)
            }
        }
    }

    //------------------------------------设备网络改变:状态----------------------------------------------
    override fun onNetError() {
        // Recording is stopped and state goes to PREPARING at once. The final verdict waits 9000
        // ms.
        setCurrentPreparing()
        stopVideoRecord()
        ktxRunOnUiDelay(9000){
            // Still PREPARING after 9 s means nothing recovered. The exception type then depends
            // on whether a network is available at that moment.
            if(currentState == MonitorState.PREPARING) {
                if (!CommonUtil.isNetworkAvailable(NRtcApplication.global)) setCurrentException(ExceptionType.EXCEPTION_NET)
                else setCurrentException(ExceptionType.EXCEPTION_OTHER)
            }
        }
    }

    //------------------------------------监听状态:数据统计----------------------------------------------
    override fun onConnectSuccess() {
        KkLog.d("kcq", "MonitorManager-onConnectSuccess-")
        connectTime = System.currentTimeMillis()
        // A connection that completes while the app is in the background is released immediately.
        if (Util.isBackground(NRtcApplication.global)) RtcManager.release()
    }

    //------------------------------------监听关闭:数据统计----------------------------------------------
    override fun onDisconnect() {
        KkLog.d("kcq", "MonitorManager-onDisconnect-currentState:${currentState.name}")
        // The duration in milliseconds is measured from the last onConnectSuccess.
        UMEventStatistics.eventMonitorDuration(
            NRtcApplication.global,
            System.currentTimeMillis() - connectTime
        )
        // Only a disconnect while NORMAL counts as an exception. Disconnects while preparing or
        // already in exception leave state as it is.
        if (currentState == MonitorState.NORMAL) setCurrentException(ExceptionType.EXCEPTION_OTHER)
    }

    //------------------------------------多端登陆----------------------------------------------
    override fun onLoginRepeatedly() {
        // A global toast, then logout posted to the UI thread.
        toast(ResourceUtil.getString(R.string.toast_login_repeated), true)
        ktxRunOnUi { DataCache.logout() }
    }

    //------------------------------------会议人员过多 监听失败----------------------------------------------
    override fun onMeetingMemberOverflow() {
        setCurrentException(ExceptionType.MEETING_MEMBER_OVERFLOW)
    }

    //--------------------------------提示--------------------------------------
    internal fun toast(content: String, isGlobal: Boolean) {
        KkLog.d("kcq", "MonitorManager-toast-content:$content,Thread:${Thread.currentThread().name}")
        val activity = NrtcActivityManager.getCurrentActivity()
        if (!isGlobal) {
            if (activity is MainActivity) {
                if (activity.currentFragment is MonitorFragment) {
                    return
                }
            }
            if (activity is BaseActivity) activity.toast(content)
        } else {
            if (activity is BaseActivity) activity.toast(content)
        }
    }

    //-----------------------------------UI数据实体-------------------------------------
    fun getMonitorInfo(): MonitorInfo {
        KkLog.d("kcq", "MonitorManager-getMonitorInfo-currentState:$currentState,currentException:$currentException")
        val name = MonitorDeviceManager.currentTv?.tvInfo?.name
        // The name is null when no TV is selected.
        return MonitorInfo(name, currentState, currentException, RtcManager.currentRtcType())
    }

    fun getMonitorFragmentInfo(): MonitorFragmentInfo {
        // Bundles the state, the voice button, recording info and call info for one view refresh.
        return MonitorFragmentInfo(getMonitorInfo(), ViewBtnInfo(getTvVoiceState(), recordInfo, CallManager.getCallInfo()))
    }

    /**
     * During a call the call-side mic state is shown. Otherwise the monitoring mic state is shown.
     */
    private fun getTvVoiceState() = if (CallManager.callState != CallState.NO_CALL) CallManager.tvMicState else TvMicManager.getTvMicState()
    //--------------------------------通话----------------------------------------

    private fun startAudio() {
        RtcManager.startAudio()
        // The count resumes from callTimer, which stopAudio resets to 0. It ticks first after 1000
        // ms and then every 1000 ms.
        callTimerTask = object : TimerTask() {
            override fun run() {
                KkLog.d("kcq", "MonitorManager-callTimerTask-")
                CallManager.callTimer = CallManager.callTimer + 1
                monitorView?.onCallTime(CallManager.callTimer)
            }
        }
        timer.schedule(callTimerTask, 1000, 1000)
        // Shows the starting value at once, before the first tick.
        monitorView?.onCallTime(CallManager.callTimer)
    }

    private fun stopAudio() {
        // Also ends the call in CallManager, so releaseRtc and onExitApp always leave the call
        // state closed.
        RtcManager.stopAudio()
        CallManager.callTvOver()
        CallManager.callTimer = 0
        callTimerTask.cancel()
    }

    //--------------------------------视频录制----------------------------------------
    private fun startVideoRecord() {
        // videoRecordFun does not touch lastClickTime, so this is the only tap check for
        // recording. A record tap within one second of a sound or call tap is ignored.
        if (System.currentTimeMillis() - lastClickTime < 1000) return else lastClickTime = System.currentTimeMillis()
        // Passes this object as the VideoRecordListener, which is how onVideoRecordStart and
        // onVideoRecordStop come back here.
        val startAvRecordResult = RtcManager.startVideoRecord(this)
        if (startAvRecordResult) {
            recordInfo.isRecording = true
            // The count continues from recordTime, which resetVideoRecord sets to 0.
            recordTimerTask = object : TimerTask() {
                override fun run() {
                    recordInfo.recordTime++
                    monitorView?.onRecordTime(recordInfo.recordTime)
                }
            }
            timer.schedule(recordTimerTask, 1000, 1000)
            monitorView?.onVideoRecordStart()
            monitorView?.onRecordTime(recordInfo.recordTime)
            KkLog.d("kcq", "MonitorManager-startVideoRecord-success")
        } else  KkLog.d("kcq", "MonitorManager-startVideoRecord-fail")
    }

    private fun stopVideoRecord() {
        // isRecording stays true until onVideoRecordStop arrives from RtcManager.
        resetVideoRecord()
    }

    private fun onSnapShotResult(success: Boolean, filePath: String) {
        if (success) monitorView?.onSnapShotResult(filePath)
    }

    private fun resetVideoRecord() {
        // Stops recording, zeroes the counter and cancels the tick task. The view is told later in
        // onVideoRecordStop.
        RtcManager.stopVideoRecord()
        recordInfo.recordTime = 0
        recordTimerTask.cancel()
    }

    //--------------------------------监听回调----------------------------------------

    //1.1 电视麦克风可用:可用
    override fun onTvMicUsable() {
        KkLog.d("kcq", "MonitorManager-onTvMicUsable-")
        // A preparing call becomes CALLING here, starting call audio and the call timer. A call
        // that is already CALLING only regains its mic.
        if (CallManager.callState == CallState.PREPARING) {
            CallManager.callState = CallState.CALLING
            CallManager.tvMicState = TvMicState.USABLE
            startAudio()
            RtcManager.setTvVoiceMute(false)
            monitorView?.onCallStart()
        } else if (CallManager.callState == CallState.CALLING) {
            CallManager.tvMicState = TvMicState.USABLE
            RtcManager.setTvVoiceMute(false)
        }
        // Checked separately, so a call and a pending monitoring-sound request can both be
        // resolved by one callback.
        if (TvMicManager.getTvMicState() == TvMicState.PREPARING) {
            TvMicManager.setMicState()
            RtcManager.setTvVoiceMute(false)
        }
        monitorView?.onVoiceBtn(getTvVoiceState())
    }

    //1.2 声音冲突:可用+不可用+提示
    override fun onTvMicConflict() {
        KkLog.d("kcq", "MonitorManager-onTvMicConflict-tvMicState:${TvMicManager.getTvMicState().name},callState:${CallManager.callState.name},thread:${Thread.currentThread().name}")
        // Records whether any mic was held, so the conflict toast appears only when something was
        // actually dropped.
        var isChange = false
        if (CallManager.callState != CallState.NO_CALL) {
            stopAudio()
            isChange = true
        }
        if (TvMicManager.getTvMicState() != TvMicState.UNUSABLE) {
            TvMicManager.resetMicState()
            isChange = true
        }
        if (isChange) {
            // The icon refresh is posted to the UI thread, while the toast call runs on the
            // current thread.
            ktxRunOnUi { monitorView?.onRefreshIcon(CallManager.callState,TvMicManager.getTvMicState()) }
            toast(ResourceUtil.getString(R.string.exception_mic_conflict),true)
        }
    }

    //摄像头占用:不可用
    override fun onTvCameraConflict() {
        KkLog.d("kcq", "MonitorManager-onTvCameraConflict-")
        releaseRtc()
        // The conflict is applied unless state is already an exception declared after
        // TV_CAMERA_CONFLICT.
        if (currentState != MonitorState.EXCEPTION || currentState == MonitorState.EXCEPTION && currentException.ordinal <= ExceptionType.TV_CAMERA_CONFLICT.ordinal) setCurrentException(ExceptionType.TV_CAMERA_CONFLICT)
    }

    //1.3 电视摄像头掉线:状态
    override fun onTvCameraClosed() {
        KkLog.d("kcq", "MonitorManager-onTvCameraClosed-Thread:${Thread.currentThread().name}")
        releaseRtc()
        // Same guard as the conflict handler, bounded by TV_CAMERA_CONFLICT's position, but it
        // sets TV_CAMERA_CLOSE.
        if (currentState != MonitorState.EXCEPTION || currentState == MonitorState.EXCEPTION && currentException.ordinal <= ExceptionType.TV_CAMERA_CONFLICT.ordinal) setCurrentException(ExceptionType.TV_CAMERA_CLOSE)
    }

    //1.4 电视无摄像头
    override fun onTvWithoutCamera() {
        KkLog.d("kcq", "MonitorManager-onTvWithoutCamera-Thread:${Thread.currentThread().name}")
        releaseRtc()
        // Here the guard is bounded by TV_WITHOUT_CAMERA's own position.
        if (currentState != MonitorState.EXCEPTION || currentState == MonitorState.EXCEPTION && currentException.ordinal <= ExceptionType.TV_WITHOUT_CAMERA.ordinal) setCurrentException(ExceptionType.TV_WITHOUT_CAMERA)
    }

    private fun releaseRtc() {
        KkLog.d("kcq", "MonitorManager-releaseRtc-")
        // Recording is stopped before the RTC release. stopAudio then ends any call.
        if (recordInfo.isRecording) stopVideoRecord()
        RtcManager.release()
        stopAudio()
    }

    override fun onTvStartMeeting(meetingType: MeetingType, roomId: String) {
        KkLog.d("kcq", "MonitorManager-onTvStartMeeting-meetingType:${meetingType.name}")
        // Of the listed meeting types, only the second branch connects, through RtcManager, to the
        // current TV's serial. The others only log or do nothing.
        when (meetingType) {
            MeetingType.SeeU -> {
                KkLog.d("kcq", "MonitorManager-onTvStartMeeting-SeeU")
            }
            MeetingType.NetEase -> {
                KkLog.d("kcq", "MonitorManager-onTvStartMeeting-NetEase")
                MonitorDeviceManager.currentTv?.let { RtcManager.connectToTvByNetEase(it.tvInfo.sn) }
            }
            else -> {
            }
        }
    }

    override fun onVideoRecordStart() {
        KkLog.d("kcq", "MonitorManager-onVideoRecordStart-")
        monitorView?.onAvRecordRealStart()
    }

    override fun onVideoRecordStop() {
        KkLog.d("kcq", "MonitorManager-onVideoRecordStop-")
        // The guard prevents handling a stop twice. The task cancel is wrapped so that a failure
        // there still lets the view be notified.
        if (recordInfo.isRecording) {
            recordInfo.isRecording = false
            try {
                val cancelTaskResult = recordTimerTask.cancel()
                KkLog.d("kcq", "MonitorManager-onVideoRecordStop-cancelTaskResult:$cancelTaskResult")
            } catch (e: Exception) {
                e.printStackTrace()
                KkLog.d("kcq", "MonitorManager-onVideoRecordStop-error:${e.message}")
            }
            monitorView?.onVideoRecordStop()
        }
    }

    override fun onLowSpaceWarning() { TODO("not implemented") }

    override fun netChanged() {
        // The privacy page request runs only when a network is available and PrivacyNetworkRequest
        // reports its NORMAL state.
        if(CommonUtil.isNetworkAvailable(NRtcApplication.global) && PrivacyNetworkRequest.netWorkState ==
            PrivacyNetworkRequest.PrivacyNetWorkState.NORMAL) PrivacyNetworkRequest.getPrivacyH5(1)
    }
}
