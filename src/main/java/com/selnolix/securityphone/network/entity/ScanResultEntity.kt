package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

/**
 *  文件描述：扫描接口返回的扫描结果
 */
data class ScanResultEntity(
    @SerializedName("name")
    val tvName: String,
    @SerializedName("isAdmin")
    val isAdmin: Boolean
)
