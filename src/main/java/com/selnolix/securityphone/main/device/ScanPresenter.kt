/*
 * Fetches a ScanResultEntity for a scanned sn, using the stored openId and userName, and forwards
 * it to ScanView. A successful reply with a null body calls neither view callback. Failures reach
 * onGetIsFirstFailed with the server message and throwable.
 */
package com.selnolix.securityphone.main.device

import android.util.Log
import androidx.lifecycle.Lifecycle
import com.selnolix.securityphone.base.IPresenter
import com.selnolix.securityphone.network.entity.ScanResultEntity
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.DataHttpObserver
import com.selnolix.securityphone.support.UserPreference

interface ScanPresenter : IPresenter<ScanView> {

    fun isFirst(sn: String)

    class Impl(view: ScanView, lifecycle: Lifecycle) : ScanPresenter,
        IPresenter.BasePresenter<ScanView>(view, lifecycle) {
        override fun isFirst(sn: String) {
            AccountService.getIsFirst(UserPreference.openId, UserPreference.userName, sn)
                .subscribe(object : DataHttpObserver<ScanResultEntity>(this) {
                    override fun onRequestSuccess(data: ScanResultEntity?) {
                        data?.let {
                            view.onGetIsFirstSuccess(it)
                        }
                    }

                    // The error code argument is not forwarded; only the message and throwable
                    // reach the view.
                    override fun onRequestError(code: String, message: String?, t: Throwable?) {
                        Log.e("qrdebug", "onRequestError-" + t?.message)
                        view.onGetIsFirstFailed(message, t)
                    }
                })
        }
    }

}
