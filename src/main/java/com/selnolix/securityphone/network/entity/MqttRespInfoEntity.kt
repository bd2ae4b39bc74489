/*
 * Gson model of an MQTT server response carrying typ, addr, host and port, with port read as an
 * Int.
 */
package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

data class MqttRespInfoEntity (
        @SerializedName("typ") val typ: Int,
        @SerializedName("addr") val addr: String,
        @SerializedName("host") val host: String,
        @SerializedName("port") val port: Int
)
