package com.selnolix.securityphone.network.response

import com.google.gson.annotations.SerializedName
import com.selnolix.securityphone.network.entity.MqttRespInfoEntity

/**
 * The answer of the MQTT address lookup; obj.addr is the broker the app connects to.
 */
class MqttResponse(
    @SerializedName("obj")
    val obj: MqttRespInfoEntity
)
