/*
 * User record from JSON keys id, nickname and username; id is read as an Int.
 */
package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

data class TvManagerEntity(
    @SerializedName("id")
    val userId: Int,
    @SerializedName("nickname")
    val nickName: String,
    @SerializedName("username")
    val userName: String
)
