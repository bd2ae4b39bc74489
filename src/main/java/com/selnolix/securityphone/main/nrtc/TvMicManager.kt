/*
 * Tracks whether the TV's microphone is streaming and sends MQTT on/off requests to the TV with
 * the given sn. changeState toggles and ignores calls while a request is pending. setMicState and
 * resetMicState let other code record the TV's reply.
 */
package com.selnolix.securityphone.main.nrtc

import android.util.Log
import com.selnolix.securityphone.network.mqtt.MqttManager

object TvMicManager {
    private var tvMicState: TvMicState = TvMicState.UNUSABLE

    fun getTvMicState(): TvMicState {
        return TvMicManager.tvMicState
    }

    //更改tvMicState
    fun changeState(sn: String) {
        when (tvMicState) {
            TvMicState.USABLE -> noNeedMic(sn)
            TvMicState.PREPARING -> {
                //ignore
            }
            TvMicState.UNUSABLE -> requestTvMic(sn)
        }
    }

    //申请tv的mic权限
    fun requestTvMic(sn: String) {
        Log.d("kcq","TvMicManager-requestTvMic-")
        // Moving to PREPARING before sending makes repeated changeState calls no-ops until
        // setMicState or resetMicState runs.
        tvMicState = TvMicState.PREPARING
        MqttManager.pushMicMessage(sn, true)
    }

    //不再需要mic的时候,通知tv也不再传输mic
    fun noNeedMic(sn: String) {
        tvMicState = TvMicState.UNUSABLE
        MqttManager.pushMicMessage(sn, false)
    }

    //重置tvMic的状态
    fun resetMicState() {
        TvMicManager.tvMicState = TvMicState.UNUSABLE
    }

    //设置tvState为可用
    fun setMicState() {
        TvMicManager.tvMicState = TvMicState.USABLE
    }
}
