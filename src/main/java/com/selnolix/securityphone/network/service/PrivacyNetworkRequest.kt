/*
 * Fetches the privacy page addresses through AccountService, keeps them in index and detail, saves
 * them to shared data, and records the outcome in netWorkState. A page waiting for the result sets
 * httpListener or httpErrorListener before the response arrives. The matching callback runs, and
 * then both are reset to no-ops, so each registration fires at most once.
 */
package com.selnolix.securityphone.network.service

import android.util.Log

import com.selnolix.securityphone.NRtcApplication
import com.selnolix.securityphone.R
import com.selnolix.securityphone.network.entity.PrivacyH5Entity
import com.selnolix.securityphone.network.response.ApiResponse
import com.selnolix.securityphone.network.response.DataResponse
import com.selnolix.securityphone.support.ktxRunOnUi
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.utils.Util

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

object PrivacyNetworkRequest {
    /**
     * Stays empty until a successful response; a null value in the response also stores empty.
     */
    var index = ""
    var detail = ""
    /**
     * A later assignment replaces an earlier waiter, so only the last registered callback is
     * notified.
     */
    var httpListener:  () -> Unit = {}
    var httpErrorListener:  () -> Unit = {}
    enum class PrivacyNetWorkState{
        SUCCUSS, ERROR, NORMAL
    }
    /**
     * NORMAL until the first outcome; nothing here resets it, so it keeps the latest result.
     */
    var netWorkState : PrivacyNetWorkState = PrivacyNetWorkState.NORMAL
    fun getPrivacyH5(osType: Int){
        AccountService.getPrivacyH5(osType).subscribe(object : Observer<DataResponse<PrivacyH5Entity>>{
            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: DataResponse<PrivacyH5Entity>) {
                // Any code other than ApiResponse.SUCCESS takes the error path, even if data is
                // present.
                if (t.resultInfo.code == ApiResponse.SUCCESS){
                    index = t.data?.index ?: ""
                    detail = t.data?.detail ?: ""
                    Util.saveshareddata(ResourceUtil.getString(R.string.privacy_index_h5), index, NRtcApplication.global)
                    Util.saveshareddata(ResourceUtil.getString(R.string.privacy_detail_h5), detail, NRtcApplication.global)
                    // Set before posting to the UI thread, so the listener already sees SUCCUSS.
                    netWorkState = PrivacyNetWorkState.SUCCUSS
                    //通知在后台等待网络返回数据的页面提取新获取的数据
                    ktxRunOnUi {
                        httpListener()
                        // Cleared so a later response cannot notify this waiter again.
                        httpListener = {}
                        httpErrorListener = {}
                    }
                }else{
                    netWorkState = PrivacyNetWorkState.ERROR
                    ktxRunOnUi {
                        httpErrorListener()
                        httpListener = {}
                        httpErrorListener = {}
                    }
                }
            }

            override fun onError(e: Throwable) {
                Log.d("kcq","getPrivacy-onError: ${e.message}")
                // Unlike onNext, this calls the listener on the thread that delivers the error,
                // not through ktxRunOnUi.
                httpErrorListener()
                httpListener = {}
                httpErrorListener = {}
                netWorkState = PrivacyNetWorkState.ERROR
            }

            override fun onComplete() {
            }

        })
    }
}
