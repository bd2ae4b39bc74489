package com.selnolix.securityphone.support

import com.selnolix.securityphone.network.entity.TvEntity
import com.selnolix.securityphone.network.response.ApiResponse
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.utils.KkLog

/**
 * What the app keeps in memory for the signed-in user: the bound TVs, the last login code and
 * the RTC vendor named by the online parameters.
 */
object DataCache {
    private const val RTC_TYPE_KEY = "rtc_type"

    /**
     * An openId of 0 counts as signed in. Only a negative id means signed out.
     */
    val isLogin: Boolean
        get() = UserPreference.openId >= 0

    val deviceList: MutableList<TvEntity> = mutableListOf()

    var loginCode = ""

    /**
     * "netease" selects the NetEase channel; it stays the default until the server names another.
     */
    var rtcType = "netease"

    fun updateRtcType() {
        AccountService.getOnlineParams(RTC_TYPE_KEY).subscribe({ params ->
            if (params.ret.code == ApiResponse.SUCCESS && params.data.value.isNotEmpty()) rtcType = params.data.value
        }, { KkLog.e("kcq", "DataCache-updateRtcType-error:${it.message}") })
    }

    fun logout() {
        // rtcType is not reset here, so the vendor named last survives a logout.
        UserPreference.clear()
        deviceList.clear()
        loginCode = ""
    }
}
