package com.selnolix.securityphone.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

interface IPresenter<V : IView> {

    /**
     * Holds the view and the requests it started; the requests are disposed when the view's
     * lifecycle is destroyed, so no answer reaches a dead screen.
     */
    open class BasePresenter<V : IView>(val view: V, lifecycle: Lifecycle) : IPresenter<V> {
        private val disposables = CompositeDisposable()

        init {
            // The observer stays for the lifecycle's whole life. clear disposes every request
            // added so far but leaves the composite usable, so requests added later are still
            // accepted.
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) disposables.clear()
            })
        }

        fun addDisposable(disposable: Disposable) {
            disposables.add(disposable)
        }
    }
}
