/*
 * Runs the phone's call to a TV as a small state machine, and on start decides whether to ask the
 * TV for its mic over MQTT or to go straight to the mic-usable event. The mic state it checks
 * comes from TvMicManager.
 */
package com.selnolix.securityphone.main.nrtc

import com.selnolix.securityphone.main.monitor.tvmessage.TvMessageReceiver
import com.selnolix.securityphone.main.nrtc.model.CallInfo
import com.selnolix.securityphone.network.mqtt.MQTTEvent
import com.selnolix.securityphone.network.mqtt.MqttManager
import org.greenrobot.eventbus.EventBus

object CallManager {
    var callState: CallState = CallState.NO_CALL
    var callTimer: Long = 0  //通话计时

    var tvMicState: TvMicState = TvMicState.UNUSABLE

    /**
     * Works as a toggle: idle starts a call and CALLING ends it. A tap during PREPARING is
     * dropped, so a second tap cannot send a duplicate request.
     */
    fun callTv(sn: String) {
        when (callState) {
            CallState.NO_CALL -> {
                callTvStart(sn)
            }
            CallState.CALLING -> {
                callTvOver()
            }
            CallState.PREPARING -> {
                //ignore
            }
        }
    }

    //开启通话
    fun callTvStart(sn: String) {
        callState = CallState.PREPARING
        tvMicState = TvMicState.PREPARING
        //如果tvMic已经可用，不需要发送消息就开始通话
        if (TvMicManager.getTvMicState() == TvMicState.USABLE) {
            // Posts the MIC_USABLE event for sn on EventBus inside the app, instead of asking the
            // TV over MQTT.
            EventBus.getDefault().post(MQTTEvent(TvMessageReceiver.MIC_USABLE, sn))
        } else {
            MqttManager.pushMicMessage(sn, true, null)
        }
    }

    //停止通话
    fun callTvOver() {
        callState = CallState.NO_CALL
    }

    fun getCallInfo() : CallInfo {
        return CallInfo(callState, callTimer)
    }
}
