package com.selnolix.securityphone.support

import com.selnolix.securityphone.base.IPresenter
import com.selnolix.securityphone.network.response.ApiResponse
import com.selnolix.securityphone.network.response.DataResponse
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * A call that answers with data: result code "0" hands the data to onRequestSuccess, any other
 * code or a network error goes to onRequestError. The request is disposed with the presenter's
 * lifecycle.
 */
abstract class DataHttpObserver<T>(private val presenter: IPresenter.BasePresenter<*>) :
    Observer<DataResponse<T>> {

    abstract fun onRequestSuccess(data: T?)

    abstract fun onRequestError(code: String, message: String?, t: Throwable?)

    override fun onSubscribe(d: Disposable) = presenter.addDisposable(d)

    override fun onNext(t: DataResponse<T>) {
        // data may be null even on success. It is passed on as is, so every onRequestSuccess has
        // to allow null.
        if (t.resultInfo.code == ApiResponse.SUCCESS) onRequestSuccess(t.data)
        else onRequestError(t.resultInfo.code, t.resultInfo.message, null)
    }

    /**
     * Failures without an answer, including JSON that can't be parsed, arrive as code "-1", with
     * the Throwable kept for logging.
     */
    override fun onError(e: Throwable) = onRequestError(ApiResponse.NETWORK_ERROR, e.message, e)

    override fun onComplete() {}
}
