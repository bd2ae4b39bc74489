/*
 * Fetches a user's nickname and seeUUid through AccountService and passes each one to the
 * NickNameView, using DataHttpObserver subscriptions tied to this presenter. A null body or field
 * reaches the view as an empty string. Only a failed nickname request is reported through onError.
 */
package com.selnolix.securityphone.login

import androidx.lifecycle.Lifecycle
import com.selnolix.securityphone.base.IPresenter
import com.selnolix.securityphone.network.entity.NickName
import com.selnolix.securityphone.network.entity.UserInfo
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.DataHttpObserver
import com.selnolix.securityphone.utils.CommonUtil

interface NickNamePresenter : IPresenter<NickNameView> {

    fun getNickName(userId: Int)

    fun getSeeUUid(userId: Int)

    class Impl(
        view: NickNameView,
        lifecycle: Lifecycle
    ) : IPresenter.BasePresenter<NickNameView>(view, lifecycle), NickNamePresenter {

        // Requests the user info with an empty tvSn and a non-admin flag, and passes on only its
        // seeUUid.
        override fun getSeeUUid(userId: Int) {
            AccountService.getUserInfo(
                tvSn = "",
                userId = userId,
                isAdmin = CommonUtil.booleanToInt(false)
            )
                .subscribe(object : DataHttpObserver<UserInfo>(this) {

                    override fun onRequestSuccess(data: UserInfo?) {
                        view.onGetSeeUUid(data?.seeUUid ?: "")
                    }

                    // A failed lookup ends here, so the view gets no callback for it.
                    override fun onRequestError(code: String, message: String?, t: Throwable?) {

                    }

                })
        }

        override fun getNickName(userId: Int) {
            AccountService.getNickNameByUserId(userId = userId)
                .subscribe(object : DataHttpObserver<NickName>(this) {

                    override fun onRequestSuccess(data: NickName?) {
                        // A missing body or nickName reaches the view as an empty string, never
                        // null.
                        view.onGetNickName(data?.nickName ?: "")
                    }

                    override fun onRequestError(code: String, message: String?, t: Throwable?) {
                        view.onError(message, t)
                    }

                })
        }

    }

}
