package com.selnolix.securityphone

import android.os.Looper
import io.reactivex.Observable
import org.robolectric.Shadows.shadowOf
import standin.ApiServer

/**
 * What the app talks to, started once on this machine's loopback: the API and sign-in stand-in.
 * The system property points the app's ApiService at it, so this must be touched before
 * ApiService is.
 */
object StandIns {
    val api: ApiServer by lazy {
        ApiServer().also { System.setProperty("securityphone.api", it.start()) }
    }

    /**
     * Runs the main looper until condition holds (answers arrive on other threads first).
     */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Subscribes and runs the main looper until the answer (delivered there) arrives.
     */
    fun <T : Any> Observable<T>.await(): T {
        var result: T? = null
        var error: Throwable? = null
        subscribe({ result = it }, { error = it })
        waitUntil { result != null || error != null }
        error?.let { throw it }
        return result!!
    }
}
