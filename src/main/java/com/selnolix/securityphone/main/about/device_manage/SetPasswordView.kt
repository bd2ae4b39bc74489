/*
 * Callbacks through which the password presenter reports the update's success or failure.
 */
package com.selnolix.securityphone.main.about.device_manage

import com.selnolix.securityphone.base.IView

interface SetPasswordView : IView {

    fun onUpdatePasswordSuccess(password: String)

    fun onRequestError(message: String?, t: Throwable?)
}
