/*
 * Checks the two observer bases that network calls subscribe with. A response with code 0 goes to
 * onRequestSuccess. Any other code goes to onRequestError with the response's code and message and
 * a null throwable. A stream error becomes code -1, with the throwable's message and the throwable
 * itself. The presenter is built from a view whose toast does nothing and from a LifecycleOwner
 * that the tests move by hand, so a destroyed lifecycle can be shown to end the subscription.
 */
package com.selnolix.securityphone.support

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.selnolix.securityphone.base.IPresenter
import com.selnolix.securityphone.base.IView
import com.selnolix.securityphone.network.entity.ResponseInfoEntity
import com.selnolix.securityphone.network.response.ApiResponse
import com.selnolix.securityphone.network.response.DataResponse
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class HttpObserverTest {
    /**
     * A LifecycleOwner whose state each test sets directly through registry.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }
    private val presenter = IPresenter.BasePresenter(object : IView {
        override fun toast(message: String) {}
    }, owner.lifecycle)
    private val results = mutableListOf<String>()

    /**
     * Records an error as code, message and throwable class name, so a missing throwable shows as
     * null in the expected list.
     */
    private fun error(code: String, message: String?, t: Throwable?) {
        results += "error:$code:$message:${t?.javaClass?.simpleName}"
    }

    @Test
    fun codeZeroIsSuccessOtherCodesAndNetworkFailuresAreErrors() {
        val data = object : DataHttpObserver<String>(presenter) {
            override fun onRequestSuccess(data: String?) {
                results += "data:$data"
            }

            override fun onRequestError(code: String, message: String?, t: Throwable?) = error(code, message, t)
        }
        // Code 0 delivers the data x, code 1003 gives an error without a throwable, and the
        // IOException gives code -1 with its message down.
        Observable.just(DataResponse(ResponseInfoEntity("0", "success"), "x")).subscribe(data)
        Observable.just(DataResponse<String>(ResponseInfoEntity("1003", "refused"), null)).subscribe(data)
        Observable.error<DataResponse<String>>(IOException("down")).subscribe(data)

        // ApiHttpObserver reports success without data and maps the same three cases the same way.
        val api = object : ApiHttpObserver<ApiResponse>(presenter) {
            override fun onRequestSuccess() {
                results += "ok"
            }

            override fun onRequestError(code: String, message: String?, t: Throwable?) = error(code, message, t)
        }
        Observable.just(ApiResponse(ResponseInfoEntity("0", "success"))).subscribe(api)
        Observable.just(ApiResponse(ResponseInfoEntity("1002", "not bound"))).subscribe(api)
        Observable.error<ApiResponse>(IOException("down")).subscribe(api)

        assertEquals(
            listOf("data:x", "error:1003:refused:null", "error:-1:down:IOException",
                "ok", "error:1002:not bound:null", "error:-1:down:IOException"),
            results
        )
    }

    @Test
    fun aRequestEndsWithTheLifecycleOfItsView() {
        // The subscription starts with the owner RESUMED. Moving the owner to DESTROYED must
        // remove the observer from the subject, so an answer that arrives late reaches no one.
        owner.registry.currentState = Lifecycle.State.RESUMED
        val answer = PublishSubject.create<ApiResponse>()
        answer.subscribe(object : ApiHttpObserver<ApiResponse>(presenter) {
            override fun onRequestSuccess() {}
            override fun onRequestError(code: String, message: String?, t: Throwable?) {}
        })
        assertTrue(answer.hasObservers())
        owner.registry.currentState = Lifecycle.State.DESTROYED
        assertFalse(answer.hasObservers())
    }
}
