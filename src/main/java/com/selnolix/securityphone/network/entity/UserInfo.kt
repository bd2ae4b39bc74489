/*
 * Holds a user's account data as Gson maps it, with the "seeuuid" key read into seeUUid.
 */
package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("id")
    val id: Int,
    @SerializedName("username")
    val userName: String,
    @SerializedName("nickname")
    val nickName: String,
    @SerializedName("password")
    val password: String,
    @SerializedName("seeuuid")
    val seeUUid: String,
)
