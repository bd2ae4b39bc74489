package com.selnolix.securityphone.network.mqtt

/**
 * A message a TV sent over MQTT, posted on EventBus with the TV's sn.
 */
class MQTTEvent(val message: String, val tvSn: String)
