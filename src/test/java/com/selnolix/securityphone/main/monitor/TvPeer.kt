package com.selnolix.securityphone.main.monitor

import com.netease.nrtc.sdk.NRtcChannels
import com.selnolix.securityphone.StandIns
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.abs

/**
 * Plays a TV, a device: on the broker it takes the phone's messages (security_camera/<sn>/...,
 * kept in [received]) and answers a call (in_channel) by joining the RTC channel as the TV peer
 * and sending tvStartMeeting-NetEase-<room>, and a microphone request (mic_necessary) with
 * micUsable, each while it is set to. [send] reports anything else to the phone.
 */
class TvPeer(private val sn: String, private val openId: Int, private val uid: Long = abs(sn.hashCode()).toLong()) : AutoCloseable {
    val received = LinkedBlockingQueue<String>()
    var answerCall = true
    var answerMic = true
    /**
     * One thread, so answers go out in the order the messages came. MqttClient.publish waits for
     * delivery, which the callback thread itself reports, so publishing inside the listener would
     * block.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val client = MqttClient(StandIns.brokerAddress, "tv/$sn", MemoryPersistence())

    init {
        client.connect(MqttConnectOptions().apply { userName = "admin"; password = "password".toCharArray() })
        client.subscribe("security_camera/$sn/+", 1) { topic, _ ->
            val kind = topic.substringAfterLast('/')
            // Recorded before any answer is sent, so a test waiting on received can run before the
            // answer has gone out.
            received.add(kind)
            worker.execute {
                if (kind == "in_channel" && answerCall) {
                    NRtcChannels.peerJoin(sn, uid)
                    send("tvStartMeeting-NetEase-room1")
                }
                if (kind == "mic_necessary" && answerMic) send("micUsable")
            }
        }
    }

    fun send(message: String) = client.publish("security_camera/$openId/tvInfo/$sn", MqttMessage(message.toByteArray()))

    fun leave() = NRtcChannels.peerLeave(sn, uid)

    /**
     * The worker stops first so a queued answer never publishes on a dropped client.
     * MqttClient.close needs the client disconnected, so disconnect comes first.
     */
    override fun close() {
        worker.shutdownNow()
        client.disconnect()
        client.close()
    }
}
