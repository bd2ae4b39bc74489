package com.selnolix.securityphone.network.response

import com.google.gson.annotations.SerializedName
import com.selnolix.securityphone.network.entity.ResponseInfoEntity

/**
 * An answer of the API server: the "ret" block tells success (code "0") or the failure.
 */
open class ApiResponse(
    @SerializedName("ret")
    val resultInfo: ResponseInfoEntity
) {
    companion object {
        /**
         * Codes are compared as strings, so only the text "0" matches. A code such as "00" or " 0"
         * does not.
         */
        const val SUCCESS = "0"

        /**
         * The code handed to the observers when the call itself failed (no answer, bad JSON).
         */
        const val NETWORK_ERROR = "-1"
    }
}
