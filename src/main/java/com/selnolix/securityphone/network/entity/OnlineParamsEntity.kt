/*
 * Gson-mapped response pairing a status block under "ret" with a payload under "data".
 */
package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

data class OnlineParamsEntity(
    @SerializedName("ret")
    val ret: OnlineParamsRet,
    @SerializedName("data")
    val data: OnlineParamsData
)
