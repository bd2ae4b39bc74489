/*
 * Reads the same ret_code and ret_msg keys as OnlineParamsRet, but stores the text in message.
 */
package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

data class ResponseInfoEntity(
    @SerializedName("ret_code")
    val code: String,
    @SerializedName("ret_msg")
    val message: String
)
