/*
 * Sends a new device password to the server for a SetPasswordView, then routes the success or
 * failure back to that view.
 */
package com.selnolix.securityphone.main.about.device_manage

import androidx.lifecycle.Lifecycle
import com.selnolix.securityphone.base.IPresenter
import com.selnolix.securityphone.network.response.ApiResponse
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.ApiHttpObserver
import com.selnolix.securityphone.support.UserPreference

interface SetPasswordPresenter : IPresenter<SetPasswordView> {

    fun updatePassword(sn:String, password: String)

    class Impl(view: SetPasswordView, lifecycle: Lifecycle) : IPresenter.BasePresenter<SetPasswordView>(view, lifecycle), SetPasswordPresenter {

        override fun updatePassword(sn: String, password: String) {
            // The request pairs the device serial with the openId from UserPreference. The
            // observer is given this presenter.
            AccountService.addPassword(sn, UserPreference.openId, password)
                    .subscribe(object : ApiHttpObserver<ApiResponse>(this) {
                        override fun onRequestSuccess() {
                            // Passes back the password that was submitted, because
                            // onRequestSuccess receives no payload.
                            view.onUpdatePasswordSuccess(password)
                        }

                        override fun onRequestError(code: String, message: String?, t: Throwable?) {
                            // The error code is dropped, so the view sees only the message and the
                            // throwable.
                            view.onRequestError(message, t)
                        }
                    })
        }

    }
}
