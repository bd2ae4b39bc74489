/*
 * Sets up app-wide services at process start: it stores the application in a static field,
 * initialises preferences and activity tracking, starts the Bugly and UMeng SDKs, refreshes a
 * cached RTC type and registers a foreground listener.
 */
package com.selnolix.securityphone

import android.app.Application
import com.selnolix.securityphone.main.nrtc.AppForegroundListener
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.support.UserPreference
import com.tencent.bugly.Bugly
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

open class NRtcApplication : Application() {

    //umeng 业务信息
    //AppKey
    private val UM_APP_KEY = "YOUR_UMENG_APP_KEY"
    //渠道号
    private val UM_CHANNEL = "QRCODE"
    //设备类型
    private val UM_DEVICETYPE = 1
    private val UM_PUSHSECRET = null
    private var UM_LOG_ENABLE = false

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that anything initialised below can already read global; reading it
        // before onCreate throws, because it is lateinit.
        global = this

        // preferences
        UserPreference.init(this)
        NrtcActivityManager.init(this)

        Bugly.init(applicationContext, "YOUR_BUGLY_APP_ID", false)

        // Set before init so that the flag covers the SDK's startup.
        UMConfigure.setLogEnabled(UM_LOG_ENABLE)
        UMConfigure.init(this, UM_APP_KEY, UM_CHANNEL, UM_DEVICETYPE, UM_PUSHSECRET)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        // app config
        DataCache.updateRtcType()
        registerActivityLifecycleCallbacks(AppForegroundListener(this))
    }

    companion object {
        lateinit var global: Application
    }

}
