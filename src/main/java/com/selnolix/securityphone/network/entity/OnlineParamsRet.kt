/*
 * Status block whose JSON keys ret_code and ret_msg fill code and msg.
 */
package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

data class OnlineParamsRet(
    @SerializedName("ret_code")
    val code: String,
    @SerializedName("ret_msg")
    val msg: String
)
