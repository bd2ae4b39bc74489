package com.selnolix.securityphone

import android.os.Looper
import io.moquette.broker.Server
import io.reactivex.Observable
import org.robolectric.Shadows.shadowOf
import standin.ApiServer
import java.io.File
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Properties

/**
 * What the app talks to, started once on this machine's loopback: the API and sign-in stand-in,
 * and the MQTT broker its address lookup names. The system property points the app's ApiService
 * at the API, so this must be touched before ApiService is.
 */
object StandIns {
    val api: ApiServer by lazy {
        ApiServer().also {
            System.setProperty("securityphone.api", it.start())
            it.setBrokerAddress(brokerAddress)
        }
    }

    /** A real MQTT broker (Moquette); it takes only the app's user and password. */
    val broker = Server()

    /** Where the broker listens: a free loopback port, started on first use. */
    val brokerAddress: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val hash = MessageDigest.getInstance("SHA-256").digest("password".toByteArray()).joinToString("") { "%02x".format(it) }
        val passwords = File.createTempFile("broker", ".passwd").apply { deleteOnExit(); writeText("admin:$hash\n") }
        broker.startServer(Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", "$port")
            setProperty("password_file", passwords.path)
            setProperty("allow_anonymous", "false")
            setProperty("persistence_enabled", "false")
        })
        "tcp://127.0.0.1:$port"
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
