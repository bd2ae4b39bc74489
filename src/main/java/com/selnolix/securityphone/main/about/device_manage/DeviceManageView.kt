/*
 * Screen callbacks for DeviceManagePresenter. In onUpdateAuthorityFailed, isPermitted is the
 * inverse of the requested value, and position is the value given to updateAccountAuthority.
 */
package com.selnolix.securityphone.main.about.device_manage

import com.selnolix.securityphone.base.IView
import com.selnolix.securityphone.network.entity.UserEntity

interface DeviceManageView : IView {

    fun onRequestError(message: String?, t: Throwable?)

    fun onGetBoundUser(userList: List<UserEntity>)

    fun onUpdateAuthoritySuccess(isPermitted: Boolean, position: Int)

    fun onUpdateAuthorityFailed(isPermitted: Boolean, position: Int, message: String?, t: Throwable?)

    fun onUnbindUserSuccess(userId: Int)

    fun onUpdatePasswordSuccess(password: String)

    fun onGetPassword(password: String)

}
