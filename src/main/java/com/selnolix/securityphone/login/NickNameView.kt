/*
 * Callbacks through which NickNamePresenter delivers a nickname, a seeUUid or a failure.
 */
package com.selnolix.securityphone.login

import com.selnolix.securityphone.base.IView

interface NickNameView : IView {

    fun onGetNickName(nickName: String)

    fun onGetSeeUUid(seeUUid: String)

    fun onError(message: String?, t: Throwable?)
}
