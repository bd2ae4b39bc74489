/*
 * A single Runnable refreshes and then reposts itself after Constants.refreshTime, which is read
 * again each round, so a changed interval applies from the next round. start cancels any running
 * poll first, so calling it twice never runs two loops; finish stops the loop and the request in
 * flight.
 */
package com.selnolix.securityphone.support

import android.os.Handler
import android.os.Looper
import com.selnolix.securityphone.entity.event.RefreshDeviceEvent
import com.selnolix.securityphone.network.response.ApiResponse
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.utils.KkLog
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus

/**
 * Refreshes the signed-in user's bound TVs every Constants.refreshTime on the main thread,
 * replaces DataCache.deviceList and posts RefreshDeviceEvent.
 */
object DeviceManager {
    private val handler = Handler(Looper.getMainLooper())
    private var request: Disposable? = null

    var isFinish = true
        private set

    private val poll = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, Constants.refreshTime)
        }
    }

    fun start() {
        finish()
        isFinish = false
        handler.post(poll)
    }

    fun finish() {
        isFinish = true
        handler.removeCallbacks(poll)
        request?.dispose()
    }

    private fun refresh() {
        // When signed out, this round is skipped, but the loop keeps running and tries again
        // later.
        if (!DataCache.isLogin) return
        // Drops an earlier request that is still running, so an older answer can't overwrite a
        // newer list.
        request?.dispose()
        request = AccountService.getBoundTvEntity(UserPreference.openId).subscribe({ response ->
            if (response.resultInfo.code == ApiResponse.SUCCESS) {
                DataCache.deviceList.clear()
                response.data?.let { DataCache.deviceList.addAll(it) }
                EventBus.getDefault().post(RefreshDeviceEvent())
            }
        }, { KkLog.e("kcq", "DeviceManager-refresh-error:${it.message}") })
    }
}
