/*
 * Supplies a reusable RxJava transformer that subscribes upstream on the IO scheduler and delivers
 * results on the Android main thread.
 */
package com.selnolix.apkhall.support.utils

import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object CommonSchedulers {

    fun <T> io2main(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }
}
