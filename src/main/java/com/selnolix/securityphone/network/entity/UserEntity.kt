/*
 * Holds a user record that Gson fills from JSON keys such as "isPermiss". Only isPermitted is
 * mutable, so it can change after parsing.
 */
package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

data class UserEntity(
    @SerializedName("userId")
    val userId: Int,
    @SerializedName("username")
    val userName: String,
    @SerializedName("nickname")
    val nickName: String,
    @SerializedName("isAdmin")
    val isAdmin: Boolean,
    @SerializedName("isPermiss")
    var isPermitted: Boolean,
)
