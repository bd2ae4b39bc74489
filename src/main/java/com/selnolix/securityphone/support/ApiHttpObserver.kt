package com.selnolix.securityphone.support

import com.selnolix.securityphone.base.IPresenter
import com.selnolix.securityphone.network.response.ApiResponse
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * A call whose answer carries no data: result code "0" is success, any other code or a network
 * error goes to onRequestError. The request is disposed with the presenter's lifecycle.
 */
abstract class ApiHttpObserver<T : ApiResponse>(private val presenter: IPresenter.BasePresenter<*>) :
    Observer<T> {

    abstract fun onRequestSuccess()

    abstract fun onRequestError(code: String, message: String?, t: Throwable?)

    /**
     * The presenter disposes this on ON_DESTROY, so a destroyed screen gets neither
     * onRequestSuccess nor onRequestError.
     */
    override fun onSubscribe(d: Disposable) = presenter.addDisposable(d)

    override fun onNext(t: T) {
        // Only the exact code "0" is success. Any other value, empty included, reaches
        // onRequestError with a null Throwable.
        if (t.resultInfo.code == ApiResponse.SUCCESS) onRequestSuccess()
        else onRequestError(t.resultInfo.code, t.resultInfo.message, null)
    }

    override fun onError(e: Throwable) = onRequestError(ApiResponse.NETWORK_ERROR, e.message, e)

    override fun onComplete() {}
}
