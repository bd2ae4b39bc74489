/*
 * Exercises MonitorManager through the monitor screen. Polling of the bound TVs turns permission,
 * power and binding changes into exception views, and a TV with no manager is also covered. Other
 * tests cover the float window shown on leaving the monitor, the overlay permission request,
 * stopping on the home key and restarting on return, and refetching the privacy page after a
 * network change. The rest cover microphone requests for talk and sound, session statistics, the
 * ranking of exceptions and channel errors. Most changes are made on the account service, the API
 * or the TV first, and then awaited in the views or state().
 */
package com.selnolix.securityphone.main.monitor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.netease.nrtc.sdk.NRtcChannels
import com.selnolix.securityphone.Accounts
import com.selnolix.securityphone.R
import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.StandIns.await
import com.selnolix.securityphone.main.device.DeviceFragment
import com.selnolix.securityphone.main.nrtc.CallState
import com.selnolix.securityphone.main.nrtc.FloatViewService
import com.selnolix.securityphone.main.nrtc.MonitorManager
import com.selnolix.securityphone.main.nrtc.TvMicState
import com.selnolix.securityphone.main.nrtc.model.MonitorState
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.network.service.PrivacyNetworkRequest
import com.selnolix.securityphone.receiver.NetWorkReceiver
import com.selnolix.securityphone.support.DeviceManager
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.utils.Util
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MonitorManagerTest : Watching() {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun string(id: Int) = ResourceUtil.getString(id)

    /** The next refresh of the bound TVs (every 5 s while watching). */
    private fun poll(until: () -> Boolean) {
        // Idling the main looper for 5 s runs whatever is scheduled in that span, including the
        // next refresh. The condition is then retried until it holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        StandIns.waitUntil(condition = until)
    }

    /**
     * Searches every root view that WindowManagerGlobal tracks for one that holds view_float. It
     * gives null when none does, so it tells whether the float window is on screen.
     */
    private fun floatBadge(): View? = WindowManagerGlobal.getInstance().let { g ->
        g.viewRootNames.map { g.getRootView(it) }.firstOrNull { it.findViewById<View>(R.id.view_float) != null }
    }

    @Test
    fun pollingTurnsTheTvsChangesIntoTheirViews() {
        signIn("SN-P1" to "Hall", "SN-P2" to "Study")
        watch()
        AccountService.updateAccountAuthority("SN-P1", openId, false).await()
        // With authority revoked, the notice fills XXX with the TV name and YYY with Me, the
        // manager name given when the TV was added.
        poll { exception() == string(R.string.no_permit).replace("XXX", "Hall").replace("YYY", "Me") }
        AccountService.updateAccountAuthority("SN-P1", openId, true).await()
        // Each change is reverted before the next one, so only one cause of an exception holds at
        // a time.
        StandIns.api.setTvOpen("SN-P1", false)
        poll { exception() == string(R.string.switch_off).replace("XXX", "Hall") }
        StandIns.api.setTvOpen("SN-P1", true)
        AccountService.unbindTvUser("SN-P1", true, openId).await()
        // unbinded_notify uses a lower-case xxx placeholder, unlike no_permit and switch_off.
        poll { exception() == string(R.string.unbinded_notify).replace("xxx", "Hall") }
        // An unbound TV offers no refresh button.
        assertFalse(shown(R.id.btn_refresh))

        AccountService.addDevice(openId, "SN-P1", UserPreference.userName, true, "Me", "").await()
        // Adding the TV back returns it to IDLE.
        poll { state().monitorInfo.monitorState == MonitorState.IDLE }
        AccountService.unbindTvUser("SN-P1", true, openId).await()
        AccountService.unbindTvUser("SN-P2", true, openId).await()
        // Once both TVs are unbound, the main screen switches to the device list.
        poll { main.currentFragment is DeviceFragment }
    }

    @Test
    fun aTvWithoutAManagerIsWatchedAndDenied() {
        signIn("SN-P3" to "Hall")
        // Its manager leaves it as a plain user does: the TV keeps a user but has no manager.
        Accounts.bind(Accounts.user("other${System.nanoTime()}"), "SN-P3")
        AccountService.unbindTvUser("SN-P3", false, openId).await()
        AccountService.addDevice(openId, "SN-P3", UserPreference.userName, true, "Me", "").await()
        watch()
        AccountService.updateAccountAuthority("SN-P3", openId, false).await()
        // YYY is empty because the TV has no manager to name.
        poll { exception() == string(R.string.no_permit).replace("XXX", "Hall").replace("YYY", "") }
    }

    @Test
    fun leavingTheMonitorWhileWatchingShowsTheFloatWindowWhichLeadsBack() {
        signIn("SN-F1" to "Hall")
        watch()
        // btn_about leaves the monitor while a TV is still watched.
        main.findViewById<View>(R.id.btn_about).performClick()
        StandIns.waitUntil { floatBadge() != null }
        val list = main.findViewById<RecyclerView>(R.id.rv_device)
        // The device list has no rows until it is measured and laid out.
        list.measure(0, 0)
        list.layout(0, 0, 500, 500)
        // The first row's subtitle shows that its TV is still being monitored.
        assertEquals(string(R.string.text_monitoring), list.getChildAt(0).findViewById<TextView>(R.id.tv_sub_message).text)

        floatBadge()!!.performClick()
        val intent = shadowOf(app).nextStartedActivity
        // The float window opens the main screen with FLAG_SERVICE under FLAG_BUNDLE_SERVICE. The
        // default of 0 makes a missing extra fail.
        assertEquals(FloatViewService.FLAG_SERVICE, intent.getIntExtra(FloatViewService.FLAG_BUNDLE_SERVICE, 0))
        // Once the intent is handed to the running main screen, MonitorFragment must be current
        // and the float window gone.
        deliver(intent)
        assertTrue(main.currentFragment is MonitorFragment)
        assertNull(floatBadge())
    }

    @Test
    fun withoutOverlayPermissionTheUserIsAskedOnce() {
        // With overlays disallowed, leaving the monitor asks for the permission instead of showing
        // the float window.
        ShadowSettings.setCanDrawOverlays(false)
        signIn("SN-F2" to "Hall")
        watch()
        main.findViewById<View>(R.id.btn_about).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        // OK leads to the system screen for the overlay permission.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

        // The shown dialogs are counted, so a second request after leaving the monitor again would
        // show up as a larger count.
        val dialogs = ShadowDialog.getShownDialogs().size
        main.findViewById<View>(R.id.btn_device).performClick()
        main.findViewById<View>(R.id.btn_about).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertNull(floatBadge())
    }

    @Test
    fun theHomeKeyStopsEverythingAndComingBackStartsItAgain() {
        signIn("SN-L1" to "Hall")
        watch()
        // The broker client id is security_camera, then openId, then the Android id, joined with
        // slashes.
        val client = "security_camera/$openId/${Util.getAndroidId(app)}"
        StandIns.waitUntil { client in StandIns.brokerClients }
        tap(R.id.ic_voice_set)
        StandIns.waitUntil { state().viewBtnInfo.voiceState == TvMicState.USABLE }

        home()
        // After home, the client leaves the broker, the channel's engine is released,
        // DeviceManager.isFinish is set and sound falls back to UNUSABLE.
        StandIns.waitUntil { client !in StandIns.brokerClients }
        assertEquals(0, NRtcChannels.engines("SN-L1"))
        assertTrue(DeviceManager.isFinish)
        assertEquals(TvMicState.UNUSABLE, state().viewBtnInfo.voiceState)

        comeBack()
        StandIns.waitUntil { videoShown() }
        StandIns.waitUntil { client in StandIns.brokerClients }
        assertFalse(DeviceManager.isFinish)
    }

    @Test
    fun aNetworkChangeFetchesThePrivacyPageAgain() {
        signIn("SN-K1" to "Hall")
        startMain()
        // The state is set to NORMAL first, so a change to SUCCUSS can only come from the
        // broadcast below.
        PrivacyNetworkRequest.netWorkState = PrivacyNetworkRequest.PrivacyNetWorkState.NORMAL
        // MonitorManager registers its receiver once a process, with the first test's Application;
        // Robolectric makes a new one for each test, so the broadcast is handed over as the system would.
        NetWorkReceiver(MonitorManager).onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        StandIns.waitUntil { PrivacyNetworkRequest.netWorkState == PrivacyNetworkRequest.PrivacyNetWorkState.SUCCUSS }
        // The fetched page address is stored in shared preferences under the key that
        // privacy_index_h5 gives.
        assertTrue(Util.loadsharedstring(string(R.string.privacy_index_h5), app, "").endsWith("privacy/index.html?osType=1"))
    }

    @Test
    fun aCallWaitsForTheTvMicrophoneIgnoresQuickTapsAndEndsOnATapOrAConflict() {
        val tv = signIn("SN-C1" to "Hall")
        watch()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tv.answerMic = false
        tap(R.id.ic_comnct)
        assertEquals(CallState.PREPARING, state().viewBtnInfo.callInfo.callState)
        // While the call waits for the TV microphone, the timer view shows a waiting text instead
        // of a time.
        assertEquals("通话等待中", view<TextView>(R.id.tv_comcnt_time).text)
        view<View>(R.id.ic_comnct).performClick() // within a second: ignored
        assertEquals(CallState.PREPARING, state().viewBtnInfo.callInfo.callState)
        // A later tap ends the waiting call at once, and the TV is told with mic_unnecessary.
        tap(R.id.ic_comnct)
        assertEquals(CallState.NO_CALL, state().viewBtnInfo.callInfo.callState)
        StandIns.waitUntil { tv.received.contains("mic_unnecessary") }

        tap(R.id.ic_comnct)
        // The call turns CALLING only when the TV reports micUsable, and audio frames then start
        // to flow.
        tv.send("micUsable")
        StandIns.waitUntil { state().viewBtnInfo.callInfo.callState == CallState.CALLING && NRtcChannels.audioFramesSent("SN-C1") > 0 }
        // A microphone conflict from the TV ends the call and shows the conflict toast.
        tv.send("micConflict")
        StandIns.waitUntil { state().viewBtnInfo.callInfo.callState == CallState.NO_CALL }
        StandIns.waitUntil { ShadowToast.getTextOfLatestToast() == string(R.string.exception_mic_conflict) }
    }

    @Test
    fun soundWithoutAnswerFallsBackAfterTwoSecondsAndAConflictDropsIt() {
        val tv = signIn("SN-S1" to "Hall")
        watch()
        tv.answerMic = false
        tap(R.id.ic_voice_set)
        // Without an answer, the request stays PREPARING. It then falls back to UNUSABLE, sends
        // mic_unnecessary and shows a failure toast.
        assertEquals(TvMicState.PREPARING, state().viewBtnInfo.voiceState)
        StandIns.waitUntil { state().viewBtnInfo.voiceState == TvMicState.UNUSABLE }
        StandIns.waitUntil { tv.received.contains("mic_unnecessary") }
        StandIns.waitUntil { ShadowToast.getTextOfLatestToast() == "\"声音\"请求失败" }

        tv.answerMic = true
        tap(R.id.ic_voice_set)
        StandIns.waitUntil { state().viewBtnInfo.voiceState == TvMicState.USABLE }
        // A conflict drops sound even after the TV has granted it.
        tv.send("micConflict")
        StandIns.waitUntil { state().viewBtnInfo.voiceState == TvMicState.UNUSABLE }
    }

    @Test
    fun twoSilentReportsMeanNoVideoAndThirtyOneTheTvIsGone() {
        signIn("SN-R1" to "Hall")
        watch()
        // Each report gives the channel a frame rate, then idles the main looper so the screen
        // reacts before the next check.
        val report = { fps: Int -> NRtcChannels.reportSessionStats("SN-R1", fps, 0); shadowOf(Looper.getMainLooper()).idle() }
        report(0)
        assertTrue(videoShown())
        // The sequence runs as follows. One silent report keeps the picture, and the second in a
        // row shows loading. A 25 fps report restores the picture. Then 31 silent reports in a row
        // release the engine and lead to the no-video notice.
        report(0)
        assertTrue(shown(R.id.view_loading))
        report(25)
        assertTrue(videoShown())
        repeat(31) { report(0) }
        assertEquals(0, NRtcChannels.engines("SN-R1"))
        StandIns.waitUntil { exception() == string(R.string.no_video_remind).replace("xxxx", "Hall") }
    }

    @Test
    fun aLowerRankedExceptionDoesNotReplaceAHigherOne() {
        val tv = signIn("SN-E1" to "Hall")
        watch()
        tv.send("withoutCamera")
        StandIns.waitUntil { exception() == string(R.string.exception_without_camera) }
        // cameraConflict replaces withoutCamera, but a later withoutCamera must not replace
        // cameraConflict.
        tv.send("cameraConflict")
        val conflict = string(R.string.exception_camera_conflict).replace("xxx", "Hall")
        StandIns.waitUntil { exception() == conflict }
        tv.send("withoutCamera")
        // There is no change to wait for, so the test sleeps 500 ms to let the message arrive and
        // settles before checking.
        Thread.sleep(500)
        settle()
        assertEquals(conflict, exception())
        // Switching the TV off outranks the camera conflict and replaces it on the next refresh.
        StandIns.api.setTvOpen("SN-E1", false)
        poll { exception() == string(R.string.switch_off).replace("XXX", "Hall") }
    }

    @Test
    fun theChannelsErrorsShowMemberOverflowOrAfterNineSecondsTheNetwork() {
        signIn("SN-N1" to "Hall")
        watch()
        // This channel error leads to the member-overflow exception, with xxx filled by the TV
        // name.
        NRtcChannels.raiseError("SN-N1", 1, 11001)
        StandIns.waitUntil { exception() == string(R.string.exception_meeting_member_overflow).replace("xxx", "Hall") }
        tap(R.id.btn_refresh)
        StandIns.waitUntil { videoShown() }

        // Counts the monitor_duration events recorded through MobclickAgent. The next error must
        // add exactly one.
        val durations = { MobclickAgent.recordedEvents().count { it.eventId == "monitor_duration" } }
        val before = durations()
        NRtcChannels.raiseError("SN-N1", 1, 414)
        settle()
        // This error goes back to loading and releases the engine, rather than showing an
        // exception at once.
        assertTrue(shown(R.id.view_loading))
        assertEquals(0, NRtcChannels.engines("SN-N1"))
        assertEquals(before + 1, durations())
        // With no active network, 9 s of main-looper time later the network exception is shown.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(string(R.string.exception_net), exception())
    }
}
