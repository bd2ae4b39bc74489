/*
 * Runs MainActivity for a signed-in user with one TV and checks MqttManager in both directions. A
 * message the TV publishes reaches EventBus as an MQTTEvent tagged with the TV's serial. Mic
 * requests pushed after MqttManager.disconnect still reach the TV, in the order they were pushed.
 * The EventBus registration is undone in finally so no later test gets these events.
 */
package com.selnolix.securityphone.network.mqtt

import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.main.monitor.Watching
import com.selnolix.securityphone.utils.Util
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MqttManagerTest : Watching() {
    /**
     * Collects events as serial:message. The list is locked because events may be posted off the
     * test thread.
     */
    class Events {
        val got = mutableListOf<String>()

        @Subscribe
        fun on(event: MQTTEvent) {
            synchronized(got) { got += "${event.tvSn}:${event.message}" }
        }
    }

    @Test
    fun theAppConnectsAsItsUserTakesTvMessagesAndSendsWhatWasQueued() {
        val tv = signIn("SN-M1" to "Hall")
        val events = Events()
        EventBus.getDefault().register(events)
        try {
            startMain()
            // The app's client id joins the user's open id and the Android id. Waiting for that id
            // at the broker shows that the app's own connection is up.
            val client = "security_camera/$openId/${Util.getAndroidId(RuntimeEnvironment.getApplication())}"
            StandIns.waitUntil { client in StandIns.brokerClients }
            tv.send("hello")
            StandIns.waitUntil { synchronized(events.got) { "SN-M1:hello" in events.got } }

            MqttManager.disconnect()
            StandIns.waitUntil { client !in StandIns.brokerClients }
            Thread.sleep(500) // the client winds down after the broker has let it go
            // Drops what the TV got earlier, so only the two mic requests are counted.
            tv.received.clear()
            MqttManager.pushMicMessage("SN-M1", true)
            MqttManager.pushMicMessage("SN-M1", false)
            StandIns.waitUntil { tv.received.size == 2 }
            // true and false arrive as the mic_necessary and mic_unnecessary topics, in push
            // order.
            assertEquals(listOf("mic_necessary", "mic_unnecessary"), tv.received.toList())
        } finally {
            EventBus.getDefault().unregister(events)
        }
    }
}
