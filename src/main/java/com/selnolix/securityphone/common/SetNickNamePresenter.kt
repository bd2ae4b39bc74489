/*
 * Sends a new nickname for the account whose openId is stored in UserPreference and reports the
 * outcome to the SetNickNameView. Success hands back the nickname that was submitted, not one read
 * from the response. A failure passes its message and throwable to onError.
 */
package com.selnolix.securityphone.common

import androidx.lifecycle.Lifecycle
import com.selnolix.securityphone.base.IPresenter
import com.selnolix.securityphone.network.response.ApiResponse
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.ApiHttpObserver
import com.selnolix.securityphone.support.UserPreference

interface SetNickNamePresenter : IPresenter<SetNickNameView> {
    fun setNickName(nickName: String)

    class Impl(view: SetNickNameView, lifecycle: Lifecycle) :
        IPresenter.BasePresenter<SetNickNameView>(view, lifecycle), SetNickNamePresenter {
        override fun setNickName(nickName: String) {
            AccountService.updateUserInfo(UserPreference.openId, nickName)
                .subscribe(object : ApiHttpObserver<ApiResponse>(this) {
                    override fun onRequestSuccess() {
                        view.onSetNickNameSuccess(nickName)
                    }

                    override fun onRequestError(code: String, message: String?, t: Throwable?) {
                        view.onError(message, t)
                    }
                })
        }
    }

}
