/*
 * Declares the device screen's presenter and its implementation, which sends AccountService
 * requests and routes each outcome to one DeviceView callback. Each request is subscribed with a
 * DataHttpObserver built from this presenter, and the view property inherited from the base
 * presenter receives the results.
 */
package com.selnolix.securityphone.main.device

import android.util.Log

import androidx.lifecycle.Lifecycle

import com.selnolix.securityphone.base.IPresenter
import com.selnolix.securityphone.network.entity.TvEntity
import com.selnolix.securityphone.network.entity.TvManagerEntity
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.support.DataHttpObserver
import com.selnolix.securityphone.support.UserPreference

interface DevicePresenter : IPresenter<DeviceView> {

    fun getBoundDeviceList(scan: Boolean = false)

    fun getManagerInfo(sn: String, name: String)

    class Impl(view: DeviceView, lifecycle: Lifecycle) :
        IPresenter.BasePresenter<DeviceView>(view, lifecycle), DevicePresenter {

        // Does nothing when no user is logged in, with no view callback; the scan flag is only
        // passed through to the view.
        override fun getBoundDeviceList(scan: Boolean) {
            Log.i("devtag", "getBoundDeviceList-scan1:$scan");
            if (!DataCache.isLogin) return;
            AccountService.getBoundTvEntity(UserPreference.openId)
                .subscribe(object : DataHttpObserver<List<TvEntity>>(this) {
                    override fun onRequestSuccess(data: List<TvEntity>?) {
                        // A successful response with null data produces no callback.
                        if (data != null) {
                            Log.i("devtag", "onRequestSuccess-scan2:$scan");
                            view.onGetBoundTvDevice(data, scan)
                        }
                    }

                    override fun onRequestError(code: String, message: String?, t: Throwable?) {
                        view.onGetBoundTvDeviceError(message, t)
                    }
                })
        }

        override fun getManagerInfo(sn: String, name: String) {
            AccountService.getTvManagerInfo(sn)
                .subscribe(object : DataHttpObserver<List<TvManagerEntity?>?>(this) {
                    override fun onRequestSuccess(data: List<TvManagerEntity?>?) {
                        // Only the first manager is used; a null or empty list gives null.
                        val tvManager = data?.firstOrNull()
                        view.onGetTvManager(tvManager, name)
                    }

                    override fun onRequestError(code: String, message: String?, t: Throwable?) {
                        // Errors are reported as a null manager, so the view still gets its
                        // callback and can close its loading dialog.
                        view.onGetTvManager(null, name)
                    }
                })

        }
    }
}
