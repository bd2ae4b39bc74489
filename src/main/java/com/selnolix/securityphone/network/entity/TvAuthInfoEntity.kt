package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

/**
 *  文件描述：电视端的授权信息
 */
data class TvAuthInfoEntity(
    @SerializedName("sn")
    val sn: String,
    @SerializedName("isPermiss")
    val isPermitted: Boolean
)
