package com.selnolix.securityphone

import android.os.Looper
import io.reactivex.Observable
import org.robolectric.Shadows.shadowOf
import standin.ApiServer
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * What the app talks to, started once on this machine's loopback: the API and sign-in stand-in,
 * and the MQTT broker its address lookup names. The system property points the app's ApiService
 * at the API, so this must be touched before ApiService is.
 */
object StandIns {
    /**
     * brokerAddress is resolved inside, so the broker is up before the API can hand its address
     * out.
     */
    val api: ApiServer by lazy {
        ApiServer().also {
            System.setProperty("securityphone.api", it.start())
            it.setBrokerAddress(brokerAddress)
        }
    }

    /**
     * A real MQTT broker, Debian's mosquitto, run on a free loopback port; it takes only the app's
     * user and password. Its log tells which clients are connected.
     */
    val brokerAddress: String by lazy {
        // Port 0 lets the OS pick a free port; the socket is closed so mosquitto can bind it.
        val port = ServerSocket(0).use { it.localPort }
        // Readable by all: started as root, mosquitto drops to its own user.
        val dir = Files.createTempDirectory("broker").toFile().apply { setReadable(true, false); setExecutable(true, false) }
        val passwords = File(dir, "passwd")
        // -c creates the password file anew with this one user; exit code 0 is required.
        check(ProcessBuilder("mosquitto_passwd", "-b", "-c", passwords.path, "admin", "password").start().waitFor() == 0)
        passwords.setReadable(true, false)
        val config = File(dir, "mosquitto.conf").apply {
            // Bound to loopback only. Without persistence, every run starts empty, and log_type
            // all prints the connect and disconnect lines read below.
            writeText("listener $port 127.0.0.1\nallow_anonymous false\npassword_file ${passwords.path}\npersistence false\nlog_dest stderr\nlog_type all\n")
        }
        // stderr is merged into stdout so one reader sees the whole log.
        val broker = ProcessBuilder("/usr/sbin/mosquitto", "-c", config.path).redirectErrorStream(true).start()
        // The broker is killed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { broker.destroy() })
        val running = CountDownLatch(1)
        // A daemon thread, so reading the log never keeps the JVM alive.
        thread(isDaemon = true) {
            broker.inputStream.bufferedReader().forEachLine { line ->
                if (line.endsWith("running")) running.countDown()
                // Client ids are added on connect and removed on disconnect, close or keep-alive
                // timeout.
                Regex("New client connected from \\S+ as (\\S+) \\(").find(line)?.let { brokerClients += it.groupValues[1] }
                Regex(": Client (\\S+) (disconnected|closed its connection|has exceeded timeout)").find(line)?.let { brokerClients -= it.groupValues[1] }
            }
        }
        // Start-up gets 10 s; after that, first use fails with this message.
        check(running.await(10, TimeUnit.SECONDS)) { "mosquitto did not start" }
        "tcp://127.0.0.1:$port"
    }

    /** The client ids connected to the broker now. */
    val brokerClients: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Runs the main looper until condition holds (answers arrive on other threads first).
     */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // The condition is checked after each idle, so it sees what looper work just set. It
            // is checked at least once even with timeout 0.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Throws IllegalStateException once timeoutMillis has passed; otherwise polls every 10
            // ms.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Subscribes and runs the main looper until the answer (delivered there) arrives.
     */
    fun <T : Any> Observable<T>.await(): T {
        // T is non-null, so a null result means no answer yet.
        var result: T? = null
        var error: Throwable? = null
        subscribe({ result = it }, { error = it })
        waitUntil { result != null || error != null }
        // An error is rethrown in the test instead of being lost on the subscriber.
        error?.let { throw it }
        return result!!
    }
}
