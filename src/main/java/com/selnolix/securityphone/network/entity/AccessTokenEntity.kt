package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

/**
 * access_token : {string}
 * refresh_token : {string}
 * token_type : {string}
 * expires_in: {int}
 */

data class AccessTokenEntity (
        @SerializedName("access_token") val accessToken: String,
        @SerializedName("refresh_token") val refreshToken: String,
        @SerializedName("token_type") val tokenType: String,
        @SerializedName("expires_in") val expiresIn: Int
        )
