/*
 * Reads resources through the global application context and rescales display metrics so that
 * layouts fit a fixed design width. The getters and the dp/px converters all read
 * NRtcApplication.global, so the converters use whatever density setCustomDensity last wrote.
 * setCustomDensity overwrites density, scaledDensity and densityDpi on both the application's and
 * the activity's metrics. It registers its configuration callback once, guarded by
 * densityCallbackAdded.
 */
package com.selnolix.securityphone.utils

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.selnolix.securityphone.NRtcApplication

object ResourceUtil {
    /**
     * Set on the first setCustomDensity call and never cleared, so this object registers one
     * ComponentCallbacks at most.
     */
    private var densityCallbackAdded = false

    fun getString(id: Int): String {
        return NRtcApplication.global.resources.getString(id)
    }

    fun getColor(id: Int): Int {
        return ContextCompat.getColor(NRtcApplication.global, id)
    }

    fun getPx(id: Int): Int {
        return NRtcApplication.global.resources.getDimensionPixelSize(id)
    }

    fun getColorStateList(id: Int): ColorStateList? {
        return ContextCompat.getColorStateList(NRtcApplication.global, id)
    }

    fun px2dp(pxValue: Float): Int {
        val scale = NRtcApplication.global.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds positive values to the nearest integer: 50 px at
        // density 3 gives 16.67 + 0.5, stored as 17.
        return (pxValue / scale + 0.5f).toInt()
    }

    fun dp2px(dpValue: Float): Int {
        val scale = NRtcApplication.global.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * width is the design width in dp that is mapped onto the screen's shorter side. Later calls
     * read application metrics that earlier calls have already rewritten, which keeps the
     * scaledDensity to density ratio.
     */
    fun setCustomDensity(activity: AppCompatActivity, application: Application, width: Int = 360) {
        val displayMetrics = application.resources.displayMetrics
        var appDensity = 0f
        // appDensity is a local set to 0 just above, so this branch always runs; the callback is
        // added on the first call only.
        var appScaleDensity = if (appDensity == 0f) {
            // 初始化时给appDensity、appScaledDensity赋值
            appDensity = displayMetrics.density
            /**
             * 字体缩放比例，默认appScaledDensity随appDensity等比例缩放
             */
            displayMetrics.scaledDensity.also {
                // This returns from the also block only, so the scaledDensity value read above is
                // still used.
                if (densityCallbackAdded) return@also
                densityCallbackAdded = true
                application.registerComponentCallbacks(object :
                    ComponentCallbacks { // 监听配置变化，字体缩放有效时仅记录日志
                    override fun onConfigurationChanged(newConfig: Configuration?) {
                        if (newConfig != null && newConfig.fontScale > 0) {
                            KkLog.d("kcq", "ResourceUtil-setCustomDensity-onConfigurationChanged-")
                        }
                    }

                    override fun onLowMemory() {

                    }

                })
            }
        } else {
            appDensity
        }
        // On a 1080 x 1920 screen with width 360, the shorter side gives density 3.0 and
        // densityDpi 480. A scaledDensity to density ratio of 1.15 then gives scaledDensity 3.45.
        var targetDensity = displayMetrics.widthPixels.coerceAtMost(displayMetrics.heightPixels)
            .toFloat() / width
        var targetScaledDensity = targetDensity * (appScaleDensity / appDensity)
        var targetDpi = (160 * targetDensity).toInt()
        KkLog.d("kcq", "ResourceUtil-setCustomDensity-beforeSet-density:${displayMetrics.density},scaledDensity:${displayMetrics.scaledDensity},densityDpi:${displayMetrics.densityDpi}-orientation:${activity.resources.configuration.orientation}，width:${activity.resources.displayMetrics.widthPixels}")
        //分别设置物理密度、字体密度和dpi，以较短边按width换算
        displayMetrics.density = targetDensity
        displayMetrics.scaledDensity = targetScaledDensity
        displayMetrics.densityDpi = targetDpi
        // The activity's Resources can hold a separate DisplayMetrics object, so it is set as
        // well.
        activity.resources.displayMetrics.let {
            it.density = targetDensity
            it.scaledDensity = targetScaledDensity
            it.densityDpi = targetDpi
        }
        KkLog.d("kcq", "ResourceUtil-setCustomDensity-density:${targetDensity},scaledDensity:${targetScaledDensity},dpi:${targetDpi}")
    }
    fun getStatusBarHeight(context: Context): Int {
        // Looks up the framework dimen by name at runtime; an id of 0 means no such resource, and
        // the method then returns 0.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else 0
    }
}
