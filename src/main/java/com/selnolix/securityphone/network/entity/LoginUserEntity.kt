/*
 * Gson model for the login user; the JSON key uuid maps to the property sn.
 */
package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

data class LoginUserEntity(
    @SerializedName("userId") val userId:Int,
    @SerializedName("username") val userName: String,
    @SerializedName("uuid") val sn: String

)
