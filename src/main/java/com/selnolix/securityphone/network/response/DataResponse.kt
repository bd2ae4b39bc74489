package com.selnolix.securityphone.network.response

import com.google.gson.annotations.SerializedName
import com.selnolix.securityphone.network.entity.ResponseInfoEntity

/**
 * An answer that carries data beside the "ret" block.
 */
open class DataResponse<out T>(
    resultInfo: ResponseInfoEntity,
    @SerializedName("data")
    val data: T?
) : ApiResponse(resultInfo)
