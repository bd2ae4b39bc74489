/*
 * Receives MQTT events through EventBus, keeps only those whose sender serial matches the current
 * TV, and turns their text into TvReportListener callbacks. start must run before events are
 * delivered: it stores the listener, starts DeviceManager if it is finished, and registers on
 * EventBus. stop undoes all three. callTv publishes a request to the TV over MQTT and then clears
 * hasGotResponse. That way the first meeting-start reply after each call reaches the listener, and
 * later ones are dropped.
 */
package com.selnolix.securityphone.main.monitor.tvmessage

import com.selnolix.securityphone.main.monitor.permission.MonitorDeviceManager
import com.selnolix.securityphone.network.mqtt.MQTTEvent
import com.selnolix.securityphone.network.mqtt.MqttCallback
import com.selnolix.securityphone.network.mqtt.MqttManager
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.support.DeviceManager
import com.selnolix.securityphone.utils.KkLog

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

object TvMessageReceiver {
    /**
     * A message with this prefix carries a room id after it. For example,
     * "tvStartMeeting-NetEase-123" gives room id "123". Only the text after the last '-' is kept,
     * so a room id containing '-' is cut short.
     */
    private const val TV_START_NETEASE_MEETING = "tvStartMeeting-NetEase-"

    private const val TV_START_SEEU_MEETING = "tvStartMeeting-SeeU-"

    private const val TV_START_MEETING = "tvStartMeeting-xxx-aaaa"
    private const val CAMERA_USABLE = "cameraUseable"
    private const val WAITING_CAMERA_SURE = "waitCamera"
    /**
     * Public, unlike the other message strings. Like them, it is matched against the whole message
     * text.
     */
    const val MIC_USABLE = "micUsable"

    /**
     * The status strings below are matched by exact equality in getTvMessage. Each one maps to a
     * single listener callback.
     */
    private const val ERROR_CAMERA_CONFLICT = "cameraConflict"
    private const val ERROR_CAMERA_CLOSED = "cameraClosed"
    private const val ERROR_WITHOUT_CAMERA = "withoutCamera"
    private const val ERROR_OTHER = "otherException"
    private const val MIC_CONFLICT = "micConflict"

    /**
     * Set by start and cleared by stop. Every callback is made with a safe call, so events that
     * arrive while it is null are dropped.
     */
    private var tvReportListener: TvReportListener? = null

    /**
     * Becomes true once a meeting start has been forwarded, and only callTv clears it. Because it
     * starts false, the first start event is forwarded even if callTv was never called.
     */
    private var hasGotResponse = false

    /**
     * The isFinish check keeps a repeated start from restarting DeviceManager. The isRegistered
     * check keeps the same subscriber from being registered on EventBus twice.
     */
    fun start(tvReportListener: TvReportListener) {
        this.tvReportListener = tvReportListener
        if (DeviceManager.isFinish) {
            DeviceManager.start()
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            KkLog.d("kcq", "TvMessageReceiver-start-")
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Mirrors start in reverse. It drops the listener, unregisters only if registered, and
     * finishes DeviceManager only if it is still running.
     */
    fun stop() {
        tvReportListener = null
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        if (!DeviceManager.isFinish) {
            DeviceManager.finish()
        }
    }

    /**
     * Only the exact value "netease" takes the NetEase path, and any other value goes to SeeU. The
     * flag is cleared after the publish is dispatched.
     */
    fun callTv(sn: String) {
        KkLog.d("kcq", "TvMessageReceiver-callTv-rtcType:" + DataCache.rtcType)
        when (DataCache.rtcType) {
            "netease" -> callTvByNetEase(sn)
            else -> callTvBySeeU(sn)
        }
        hasGotResponse = false
    }

    fun callTvByNetEase(sn: String) {
        MqttManager.pushInNetEaseChannelMessage(sn, object : MqttCallback {
            override fun onPublishMsgTimeout() {
            }
        })
    }

    /**
     * Publishes from a GlobalScope coroutine after 100 ms, so callTv returns before the message
     * goes out. The coroutine is not tied to any lifecycle.
     */
    fun callTvBySeeU(sn: String) {
        GlobalScope.launch {
            delay(100)
            MqttManager.pushInNetEaseChannelMessage(sn, object : MqttCallback {
                override fun onPublishMsgTimeout() {
                }
            })
        }
    }

    /**
     * The subscription has no thread mode, so EventBus calls this on the posting thread. Events
     * from any TV other than MonitorDeviceManager's current one are ignored.
     */
    @Subscribe
    fun getTvMessage(mqttEvent: MQTTEvent) {
        KkLog.d("kcq", "TvMessageReceiver-getTvMessage-${mqttEvent.message}-${mqttEvent.tvSn}-currentTv:${MonitorDeviceManager.currentTv?.tvInfo?.sn}")
        if (mqttEvent.tvSn == MonitorDeviceManager.currentTv?.tvInfo?.sn) {
            when (mqttEvent.message) {
                ERROR_CAMERA_CONFLICT -> {
                    tvReportListener?.onTvCameraConflict()
                }
                MIC_USABLE -> {
                    tvReportListener?.onTvMicUsable()
                }
                MIC_CONFLICT -> {
                    tvReportListener?.onTvMicConflict()
                }
                ERROR_CAMERA_CLOSED -> {
                    tvReportListener?.onTvCameraClosed()
                }
                ERROR_WITHOUT_CAMERA -> tvReportListener?.onTvWithoutCamera()
            }
            // The message is checked again for a meeting start after the status match. The status
            // strings match none of these branches, so they do nothing here.
            if (mqttEvent.message.startsWith(TV_START_SEEU_MEETING)) {
                val roomId = mqttEvent.message.substringAfterLast("-")
                onGetMeeting(MeetingType.SeeU, roomId)
            } else if (mqttEvent.message.startsWith(TV_START_NETEASE_MEETING)) {
                onGetMeeting(MeetingType.NetEase, mqttEvent.message.substringAfterLast("-"))
            } else if (mqttEvent.message == "true" || mqttEvent.message == "false") {
                onGetMeeting(MeetingType.NetEase, "")
            }
        }
    }

    /**
     * Forwards at most one meeting start per callTv. Any later starts are only logged until the
     * flag is cleared again.
     */
    private fun onGetMeeting(meetingType: MeetingType, roomId: String) {
        KkLog.d("kcq", "TvMessageReceiver-onGetMeeting-hasGotResponse:${hasGotResponse}")
        if (!hasGotResponse) {
            hasGotResponse = true
            tvReportListener?.onTvStartMeeting(meetingType, roomId)
        }
    }


}
