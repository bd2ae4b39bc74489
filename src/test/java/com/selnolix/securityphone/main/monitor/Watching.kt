package com.selnolix.securityphone.main.monitor

import android.content.Context
import android.content.Intent
import android.media.AudioRecord
import android.os.Looper
import android.view.View
import com.netease.nrtc.sdk.NRtcChannels
import android.widget.TextView
import com.selnolix.securityphone.Accounts
import com.selnolix.securityphone.R
import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.StandIns.await
import com.selnolix.securityphone.main.MainActivity
import com.selnolix.securityphone.main.nrtc.AppForegroundListener
import com.selnolix.securityphone.main.nrtc.MonitorManager
import com.selnolix.securityphone.network.service.AccountService
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings

/**
 * A signed-in user whose TVs (played by [TvPeer]) are bound at the API stand-in, the app entered
 * through MainActivity, and the cleanup that leaves the app and forgets the user afterwards.
 */
abstract class Watching {
    /**
     * -1 until signIn.
     */
    var openId = -1
    val peers = mutableListOf<TvPeer>()
    private var controller: ActivityController<MainActivity>? = null
    val main: MainActivity get() = controller!!.get()

    /** Signs a new user in and binds the TVs (sn to name); returns the first TV's peer. */
    fun signIn(vararg tvs: Pair<String, String>, tvUid: Long? = null): TvPeer {
        val api = StandIns.api
        val user = "user${System.nanoTime()}"
        openId = Accounts.signIn(user, "Me")
        RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("privacy", true).apply()
        for ((sn, name) in tvs) {
            api.addTv(sn, name)
            // Binds as the admin, the same way the first binder does in AccountServiceTest, with
            // an empty password.
            AccountService.addDevice(openId, sn, user, true, "Me", "").await()
            // Given tvUid, every TV joins RTC with that uid; otherwise each uses its sn's hash.
            peers += if (tvUid == null) TvPeer(sn, openId) else TvPeer(sn, openId, tvUid)
        }
        // Throws if no TV was given.
        return peers[0]
    }

    fun startMain(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return main
    }

    /** Starts the app and waits until the first TV's picture is shown. */
    fun watch(): MainActivity {
        startMain()
        StandIns.waitUntil { videoShown() }
        return main
    }

    /**
     * requireView throws until the monitor fragment has a view.
     */
    fun <T : View> view(id: Int): T = main.monitorFragment.requireView().findViewById(id)

    fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE

    fun videoShown() = main.currentFragment is MonitorFragment && shown(R.id.render_video) &&
        !shown(R.id.view_loading) && !shown(R.id.view_exception)

    /** The exception view's message, or null while it is hidden. */
    fun exception(): String? = if (shown(R.id.view_exception)) view<TextView>(R.id.tv_monitor_exception).text.toString() else null

    /** A user's tap on a monitor button, a second after the last one (taps closer are ignored). */
    fun tap(id: Int) {
        Thread.sleep(1000)
        // idle runs what the click posted to the main thread before the test looks.
        view<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun state() = MonitorManager.getMonitorFragmentInfo()

    /** The device turns: "land" or "port". */
    fun rotate(orientation: String) {
        // "+" adds the qualifier to the current ones instead of replacing them.
        RuntimeEnvironment.setQualifiers("+$orientation")
        controller!!.configurationChange()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The Home key: the app goes to the background. */
    fun home() {
        settle()
        // The broadcast comes before the activity pauses, as it does on a device.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        controller!!.pause().stop()
        settle()
    }

    /** The system hands an intent to the running (singleTask) MainActivity. */
    fun deliver(intent: Intent) {
        controller!!.newIntent(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun comeBack() {
        // Unlike the other steps, this does not idle the main looper; callers settle when they
        // need it.
        controller!!.restart().resume()
    }

    /** Lets the RTC service answer what was asked of it (a leave takes a round trip). */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Closes MainActivity (the app is left) once the work already posted to the main thread has
     * run, as on a device, and lets the RTC channel's leave be answered.
     */
    fun leaveApp() {
        settle()
        // Null-safe so forget also works in tests that never started MainActivity.
        controller?.pause()?.stop()?.destroy()
        controller = null
        settle()
    }

    /** The device: overlays allowed, and a microphone that gives a buffer every 20 ms while recording. */
    @Before
    fun device() {
        check(!AppForegroundListener.isApplicationInForeground()) { "an earlier test left an activity open: the app would not be entered" }
        ShadowSettings.setCanDrawOverlays(true)
        ShadowAudioRecord.setSourceProvider { record -> object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Paces reads at one buffer every 20 ms, as a real microphone would.
                Thread.sleep(20)
                // Once recording stops, a read fails, so the reader does not spin on full buffers.
                return if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) size else AudioRecord.ERROR_INVALID_OPERATION
            }
        } }
    }

    @After
    fun forget() {
        // Order matters: leave the app, close the accounts, wait for the app's client to leave the
        // broker, then close the TVs and reset the RTC channels.
        leaveApp()
        Accounts.closeAll()
        // The app's MQTT disconnect runs in the background: a late one would drop the next test's messages.
        StandIns.waitUntil { StandIns.brokerClients.none { it.startsWith("security_camera/$openId/") } }
        peers.forEach { it.close() }
        // Last, so the app's own leave has been answered before the channels are cleared.
        NRtcChannels.reset()
    }
}
