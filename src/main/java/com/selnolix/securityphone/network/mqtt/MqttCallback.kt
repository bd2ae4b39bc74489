/*
 * Tells the caller that publishing an MQTT message timed out.
 */
package com.selnolix.securityphone.network.mqtt

interface MqttCallback {
    fun onPublishMsgTimeout()
}
