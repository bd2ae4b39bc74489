/*
 * Callbacks through which the nickname presenter reports success or failure.
 */
package com.selnolix.securityphone.common

import com.selnolix.securityphone.base.IView

interface SetNickNameView : IView {
    fun onSetNickNameSuccess(nickName: String)
    fun onError(message: String?, t: Throwable?)
}
