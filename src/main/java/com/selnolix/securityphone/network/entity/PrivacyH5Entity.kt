/*
 * Gson binding for a response carrying two strings under the JSON keys index and detail.
 */
package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

data class PrivacyH5Entity(
    @SerializedName("index")
    val index: String,//隐私协议目录
    @SerializedName("detail")
    val detail: String//隐私协议详细内容
)
