/*
 * Binds DataResponse to TvManagerEntity, passing the status and payload straight through.
 */
package com.selnolix.securityphone.network.entity

import com.selnolix.securityphone.network.response.DataResponse

class TvManagerEntityResult(ret: ResponseInfoEntity, data: TvManagerEntity) :
    DataResponse<TvManagerEntity>(ret, data)
