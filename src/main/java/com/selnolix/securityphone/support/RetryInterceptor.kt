package com.selnolix.securityphone.support

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Sends a call again, up to maxRetry more times, when it fails with an I/O error or a server
 * error (5xx); the last failure reaches the caller.
 */
class RetryInterceptor(private val maxRetry: Int) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var retry = 0
        while (true) {
            try {
                val response = chain.proceed(chain.request())
                // Codes below 500, 4xx included, return at once. After maxRetry retries the 5xx
                // response itself is returned, so maxRetry 2 means at most 3 calls.
                if (response.code() < 500 || retry >= maxRetry) return response
                // Closed before the next try so its connection is released.
                response.close()
            } catch (e: IOException) {
                if (retry >= maxRetry) throw e
            }
            retry++
        }
    }
}
