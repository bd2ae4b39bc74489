/*
 * Runs the device-management requests for one device serial through AccountService: listing bound
 * users, unbinding one, changing a user's permission, setting a password and reading user info.
 * Each call subscribes a DataHttpObserver or ApiHttpObserver tied to this presenter and forwards
 * the outcome to DeviceManageView. The account id is read from UserPreference.openId at call time.
 * Most failures go to onRequestError. A failed permission change instead gets its own callback,
 * carrying the inverted value and the row position.
 */
package com.selnolix.securityphone.main.about.device_manage

import android.util.Log
import androidx.lifecycle.Lifecycle
import com.selnolix.securityphone.base.IPresenter
import com.selnolix.securityphone.network.entity.UserEntity
import com.selnolix.securityphone.network.entity.UserInfo
import com.selnolix.securityphone.network.response.ApiResponse
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.ApiHttpObserver
import com.selnolix.securityphone.support.DataHttpObserver
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.utils.CommonUtil

interface DeviceManagePresenter : IPresenter<DeviceManageView> {

    fun getBoundUser(sn: String)

    fun unbindUser(sn: String, isAdmin: Boolean, userId: Int)

    fun updateAccountAuthority(sn: String, userId: Int, isPermitted: Boolean, position: Int)

    fun updatePassword(sn: String, password: String)

    fun getUserInfo(sn: String, isAdmin: Boolean)

    class Impl(
        view: DeviceManageView,
        lifecycle: Lifecycle
    ) : IPresenter.BasePresenter<DeviceManageView>(view, lifecycle), DeviceManagePresenter {

        override fun getBoundUser(sn: String) {
            // A null list reaches the view as an empty list, so no data and no users look the same
            // there.
            AccountService.getBoundUserEntity(sn, UserPreference.openId)
                .subscribe(object : DataHttpObserver<List<UserEntity>>(this) {
                    override fun onRequestSuccess(data: List<UserEntity>?) {
                        view.onGetBoundUser(data ?: emptyList())
                    }

                    override fun onRequestError(code: String, message: String?, t: Throwable?) {
                        view.onRequestError(message, t)
                    }
                })
        }

        override fun unbindUser(sn: String, isAdmin: Boolean, userId: Int) {
            AccountService.unbindTvUser(sn, isAdmin, userId)
                .subscribe(object : ApiHttpObserver<ApiResponse>(this) {
                    override fun onRequestSuccess() {
                        // On success the view gets back the userId passed in here.
                        view.onUnbindUserSuccess(userId)
                    }

                    override fun onRequestError(code: String, message: String?, t: Throwable?) {
                        view.onRequestError(message, t)
                    }
                })
        }

        // The position value is never sent to the server; it is only handed back to the view in
        // both outcomes.
        override fun updateAccountAuthority(
            sn: String,
            userId: Int,
            isPermitted: Boolean,
            position: Int
        ) {
            AccountService.updateAccountAuthority(sn, userId, isPermitted)
                .subscribe(object : ApiHttpObserver<ApiResponse>(this) {
                    override fun onRequestSuccess() {
                        view.onUpdateAuthoritySuccess(isPermitted, position)
                    }

                    override fun onRequestError(code: String, message: String?, t: Throwable?) {
                        // Reports the inverse of the requested value, so a failed request for true
                        // passes false.
                        view.onUpdateAuthorityFailed(!isPermitted, position, message, t)
                    }
                })
        }

        override fun updatePassword(sn: String, password: String) {
            // Sends the account's openId with the new password. On success, that same password
            // string goes back to the view.
            AccountService.addPassword(sn, UserPreference.openId, password)
                .subscribe(object : ApiHttpObserver<ApiResponse>(this) {
                    override fun onRequestSuccess() {
                        view.onUpdatePasswordSuccess(password)
                    }

                    override fun onRequestError(code: String, message: String?, t: Throwable?) {
                        view.onRequestError(message, t)
                    }
                })
        }

        override fun getUserInfo(sn: String, isAdmin: Boolean) {
            AccountService.getUserInfo(sn, UserPreference.openId, CommonUtil.booleanToInt(isAdmin))
                .subscribe(object : DataHttpObserver<UserInfo>(this) {
                    override fun onRequestSuccess(data: UserInfo?) {
                        // A null body is ignored, so the view gets neither a password nor an
                        // error.
                        data?.let {
                            view.onGetPassword(data.password)
                        }
                    }

                    override fun onRequestError(code: String, message: String?, t: Throwable?) {
                        // Logs only the throwable's message, which prints as null when no
                        // throwable came with the error.
                        Log.e("DeviceManage", "onRequestError-${t?.message}")
                        view.onRequestError(message, t)
                    }
                })
        }

    }

}
