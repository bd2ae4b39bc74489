package com.selnolix.securityphone.utils;

import com.selnolix.securityphone.network.mqtt.MqttManager;

/**
 * Java reaches the Kotlin object MqttManager through its INSTANCE field.
 */
public class PushTest {
    /**
     * Asks the TV with this sn to join its channel.
     */
    public static void postCall(String sn) {
        MqttManager.INSTANCE.pushInNetEaseChannelMessage(sn, null);
    }
}
