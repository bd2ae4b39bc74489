/*
 * Gson model for one key and value string pair of online parameters.
 */
package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

data class OnlineParamsData(
    @SerializedName("key") val key:String,
    @SerializedName("value") val value: String
)
