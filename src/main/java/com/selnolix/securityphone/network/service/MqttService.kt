package com.selnolix.securityphone.network.service

import com.selnolix.apkhall.support.utils.CommonSchedulers
import com.selnolix.securityphone.network.ApiService
import com.selnolix.securityphone.network.response.MqttResponse
import com.selnolix.securityphone.support.UserPreference
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.RequestBody
import java.security.MessageDigest

/**
 * Asks the platform for the MQTT broker address; the four platform headers identify the app and
 * sign the request time.
 */
object MqttService {
    private const val APP_ID = "securityphone"
    private const val PROJ_ID = "security_camera"

    fun mqttInfo(): Observable<MqttResponse> {
        // The same tms is sent as a header and signed, so the two always agree.
        val tms = System.currentTimeMillis()
        // The body is built by hand. openId goes in unquoted, so uid is a JSON number, for example
        // {"uid":42}.
        val body = RequestBody.create(MediaType.parse("application/json"), "{\"uid\":${UserPreference.openId}}")
        // The text signed is the three values joined with no separator. With tms 123 it is
        // "securityphonesecurity_camera123".
        return ApiService.mqttCreate(MqttServiceInterface::class.java)
            .getMqttInfo(APP_ID, PROJ_ID, tms, sign(APP_ID + PROJ_ID + tms), body)
            .compose(CommonSchedulers.io2main())
    }

    /**
     * The sign is the hex MD5 of app id, project id and request time.
     */
    fun sign(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
