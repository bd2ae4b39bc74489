/*
 * Profile fields from JSON; id is a String stored as openId, unlike the Int id in TvManagerEntity.
 */
package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

data class UserCenterInfoEntity(
    @SerializedName("id")
    val openId: String,
    @SerializedName("nickname")
    val nickName: String,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("username")
    val userName: String
)
