/*
 * Binds a device to the signed-in account and reports the outcome to an AddDeviceView. The Impl
 * sends the serial, admin flag, nickname and password along with the open id and user name read
 * from UserPreference. It then subscribes an ApiHttpObserver tied to this presenter, and that
 * observer forwards its success and error callbacks to the view.
 */
package com.selnolix.securityphone.main.device.add_device

import android.util.Log

import androidx.lifecycle.Lifecycle

import com.selnolix.securityphone.base.IPresenter
import com.selnolix.securityphone.network.response.ApiResponse
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.ApiHttpObserver
import com.selnolix.securityphone.support.UserPreference

interface AddDevicePresenter : IPresenter<AddDeviceView> {

    /**
     *绑定设备
     */
    fun addDevice(sn: String, isAdmin: Boolean, nickName: String, password: String = "")


    class Impl(view: AddDeviceView, lifecycle: Lifecycle) :
            IPresenter.BasePresenter<AddDeviceView>(view, lifecycle), AddDevicePresenter {

        override fun addDevice(sn: String, isAdmin: Boolean, nickName: String, password: String) {
            AccountService.addDevice(UserPreference.openId, sn, UserPreference.userName, isAdmin, nickName, password)
                .subscribe(object : ApiHttpObserver<ApiResponse>(this) {
                    override fun onRequestSuccess() {
                        view.onBindSuccess()
                    }

                    override fun onRequestError(code: String, message: String?, t: Throwable?) {
                        Log.e("rayman", "onRequestError-message:$message, t:${t?.message}")
                        // Only the message reaches the view; the error code is dropped and the
                        // throwable is only logged.
                        view.onBindError(message)
                    }
                })
        }
    }
}
