/*
 * Gson model wrapping a single nickName string from the JSON key nickName.
 */
package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

data class NickName (
        @SerializedName("nickName") val nickName: String
)
