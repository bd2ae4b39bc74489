/*
 * Retrofit declaration of the request that fetches MQTT connection info, signed with app, project,
 * timestamp and signature headers.
 */
package com.selnolix.securityphone.network.service

import com.selnolix.securityphone.network.response.MqttResponse

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface MqttServiceInterface {

    /**
     * The request is sent only when the returned Observable is subscribed.
     */
    @POST("/platform/mqtt/app/addr")
    fun getMqttInfo(
        @Header("CldPlfAppID") appID: String,
        @Header("CldPlfProjID") projID: String,
        @Header("CldPlfAppReqTms") tms: Long,
        @Header("CldPlfAppSign") sign: String,
        @Body body:  RequestBody
    ): Observable<MqttResponse>
}
