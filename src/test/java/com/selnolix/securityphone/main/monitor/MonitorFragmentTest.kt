/*
 * Checks how MonitorFragment handles a watched TV. The cases are: the call being answered or
 * timing out, switching TVs from the title popup, sound and talk through the TV microphone,
 * recording, snapshots with their preview and detail screen, full screen, and the TV's camera
 * reports. Each test signs in one or more TVs through the Watching base class and starts watching.
 * It then drives the fragment's buttons and reads the outcome from the views, from state() and
 * from the NRtcChannels counters. Steps that depend on the TV answering are retried through
 * StandIns.waitUntil.
 */
package com.selnolix.securityphone.main.monitor

import android.Manifest
import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.view.View
import android.view.animation.Transformation
import android.os.Looper
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.netease.nrtc.sdk.NRtcChannels
import com.selnolix.securityphone.R
import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.main.monitor.customview.FloatLayout
import com.selnolix.securityphone.main.monitor.photoDetail.PhotoDetailActivity
import com.selnolix.securityphone.main.nrtc.CallState
import com.selnolix.securityphone.main.nrtc.RtcConstants
import com.selnolix.securityphone.main.nrtc.RtcManager
import com.selnolix.securityphone.main.nrtc.TvMicState
import com.selnolix.securityphone.main.nrtc.model.MonitorState
import com.selnolix.securityphone.utils.ResourceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MonitorFragmentTest : Watching() {
    /**
     * Expected texts are read from the resources, so the assertions follow the resources rather
     * than copies of them.
     */
    private fun string(id: Int) = ResourceUtil.getString(id)

    @Test
    fun theTvAnswersTheCallAndItsPictureIsShown() {
        val tv = signIn("SN-W1" to "Hall")
        watch()
        // poll takes the head of the received queue, waiting up to 5 s. So in_channel must be the
        // first message the TV got, not just one of them.
        assertEquals("in_channel", tv.received.poll(5, TimeUnit.SECONDS))
        assertEquals("Hall", main.findViewById<TextView>(R.id.tv_tvinfo).text)
        // NORMAL is the monitor state once the picture is up.
        assertEquals(MonitorState.NORMAL, state().monitorInfo.monitorState)
    }

    @Test
    fun aCallWithoutAnswerEndsInTheExceptionViewAndRetryCallsAgain() {
        val tv = signIn("SN-W2" to "Hall")
        // With answerCall false the TV stays silent, so the fragment remains on its loading view
        // until the timeout is run directly.
        tv.answerCall = false
        startMain()
        StandIns.waitUntil { tv.received.contains("in_channel") && shown(R.id.view_loading) }
        RtcManager.timeOut() // what RtcManager's 60 s timer runs when no picture came
        StandIns.waitUntil { exception() != null }
        // The xxxx placeholder in no_video_remind is filled with the TV name, here Hall.
        assertEquals(string(R.string.no_video_remind).replace("xxxx", "Hall"), exception())

        // The TV answers again before the retry, so refresh must bring the picture back.
        tv.answerCall = true
        view<TextView>(R.id.btn_refresh).performClick()
        StandIns.waitUntil { videoShown() }
    }

    @Test
    fun theTitlePopupSwitchesToAnotherTv() {
        signIn("SN-W3A" to "Hall", "SN-W3B" to "Study")
        watch()
        main.findViewById<TextView>(R.id.tv_tvinfo).performClick()
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.rv_tvtitle)
        // The RecyclerView has no child rows until it is measured and laid out, so it is given a
        // 500 by 500 area here.
        list.measure(0, 0)
        list.layout(0, 0, 500, 500)
        // While Hall is watched, the first row offered is Study.
        assertEquals("Study", (list.getChildAt(0) as TextView).text)
        list.getChildAt(0).performClick()
        StandIns.waitUntil { peers[1].received.contains("in_channel") && videoShown() }
        assertEquals("Study", main.findViewById<TextView>(R.id.tv_tvinfo).text)
        // After the switch, the first TV's channel has no engine left and the second has exactly
        // one.
        assertEquals(0, NRtcChannels.engines("SN-W3A"))
        assertEquals(1, NRtcChannels.engines("SN-W3B"))
    }

    @Test
    fun soundAsksForTheTvMicrophoneAndPlaysTheTv() {
        val tv = signIn("SN-W4" to "Hall")
        watch()
        // signIn got no tvUid here, so the uid checked is the absolute value of the serial's hash
        // code.
        val uid = abs("SN-W4".hashCode()).toLong()
        assertFalse(NRtcChannels.listening("SN-W4", uid))
        tap(R.id.ic_voice_set)
        // The state becomes USABLE only after the TV has been asked with mic_necessary, so it is
        // waited for rather than asserted right after the tap.
        StandIns.waitUntil { state().viewBtnInfo.voiceState == TvMicState.USABLE }
        assertTrue(tv.received.contains("mic_necessary"))
        assertTrue(NRtcChannels.listening("SN-W4", uid))

        tap(R.id.ic_voice_set)
        StandIns.waitUntil { tv.received.contains("mic_unnecessary") }
        // Turning sound off both sends mic_unnecessary and stops listening to the TV's uid.
        assertFalse(NRtcChannels.listening("SN-W4", uid))
        assertEquals(TvMicState.UNUSABLE, state().viewBtnInfo.voiceState)
    }

    @Test
    fun talkSendsTheMicrophoneToTheTvWithATimerUntilTappedAgain() {
        val tv = signIn("SN-W5" to "Hall")
        watch()
        // With answerMic false, the TV's microphone becomes usable only when micUsable is sent by
        // hand. This leaves the PREPARING state open to checking.
        tv.answerMic = false
        tap(R.id.ic_comnct)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_ok).let {
            // The permission is granted after the dialog is shown and before its OK button is
            // pressed.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            it.performClick()
        }
        StandIns.waitUntil { tv.received.contains("mic_necessary") }
        assertEquals(CallState.PREPARING, state().viewBtnInfo.callInfo.callState)
        tv.send("micUsable")
        // The call timer reads 00:02 once two seconds of calling have passed.
        StandIns.waitUntil { view<TextView>(R.id.tv_comcnt_time).text == "00:02" }
        assertEquals(CallState.CALLING, state().viewBtnInfo.callInfo.callState)
        // More than ten audio frames have gone out on the TV's channel by then.
        assertTrue(NRtcChannels.audioFramesSent("SN-W5") > 10)

        tap(R.id.ic_comnct)
        StandIns.waitUntil { tv.received.contains("mic_unnecessary") }
        assertEquals(CallState.NO_CALL, state().viewBtnInfo.callInfo.callState)
        val sent = NRtcChannels.audioFramesSent("SN-W5")
        // The count is read again after 200 ms. An equal value shows that no frames go out after
        // hanging up.
        Thread.sleep(200)
        assertEquals(sent, NRtcChannels.audioFramesSent("SN-W5"))
        assertFalse(shown(R.id.tv_comcnt_time))
    }

    @Test
    fun recordingNeedsSoundAndSavesAVideo() {
        signIn("SN-W6" to "Hall")
        watch()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tap(R.id.ic_video_record)
        // Recording is refused with this toast while sound is off.
        assertEquals("录制需要开启\"声音\"", ShadowToast.getTextOfLatestToast())
        tap(R.id.ic_voice_set)
        StandIns.waitUntil { state().viewBtnInfo.voiceState == TvMicState.USABLE }
        tap(R.id.ic_video_record)
        assertEquals(string(R.string.stop_video_record), view<TextView>(R.id.tv_video_record).text)
        // The timer reaching 00:01 means recording has run for a second before it is stopped.
        StandIns.waitUntil { view<TextView>(R.id.tv_video_record_time).text == "00:01" }
        tap(R.id.ic_video_record)
        // Exactly one mp4 must appear in the save folder. A missing folder gives null and keeps
        // the wait going.
        StandIns.waitUntil { File(RtcConstants.videoSavePath).listFiles { f -> f.name.endsWith(".mp4") }?.size == 1 }
        assertEquals(string(R.string.video_record), view<TextView>(R.id.tv_video_record).text)
        assertFalse(shown(R.id.tv_video_record_time))
    }

    @Test
    fun aSnapshotIsSavedPreviewedAndOpensZoomable() {
        signIn("SN-W7" to "Hall")
        watch()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tap(R.id.ic_pic_capture)
        val preview = view<FloatLayout>(R.id.layout_pic)
        StandIns.waitUntil { // the display's frames, every 40 ms, run the animations into the preview
            for (v in listOf(view<View>(R.id.render_video), preview)) v.animation?.getTransformation(SystemClock.uptimeMillis(), Transformation())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            preview.isShowing
        }
        // single fails unless exactly one jpg was saved, and !! expects the folder to exist once
        // the preview shows.
        val saved = File(RtcConstants.videoSavePath).listFiles { f -> f.name.endsWith(".jpg") }!!.single()
        assertNotNull(view<ImageView>(R.id.iv_pic).drawable)

        // A down and an up at the same point and time make a tap on the preview, which starts the
        // photo detail screen.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The detail intent carries the path of the jpg that was saved.
        assertEquals(saved.path, intent.getStringExtra(FloatLayout.PHOTO_PATH))
        val detail = Robolectric.buildActivity(PhotoDetailActivity::class.java, intent).setup()
        assertNotNull(detail.get().findViewById<ImageView>(R.id.iv_showing).drawable)
        detail.pause().stop().destroy()
    }

    @Test
    fun fullScreenHidesTitleAndBottomBarUntilBack() {
        signIn("SN-W8" to "Hall")
        watch()
        tap(R.id.ic_full_screen_set)
        // Full screen first only requests landscape. The bars are checked after rotate("land").
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, main.requestedOrientation)
        rotate("land")
        assertEquals(View.GONE, main.findViewById<View>(R.id.title_bar).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.btn_bottom).visibility)
        assertTrue(shown(R.id.bar_title))

        // Back leaves full screen and requests portrait again.
        main.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        rotate("port")
        assertTrue(main.findViewById<View>(R.id.title_bar).isShown && main.findViewById<View>(R.id.btn_bottom).isShown)
        assertFalse(shown(R.id.bar_title))
    }

    @Test
    fun theTvsCameraReportsShowTheirExceptionViews() {
        val tv = signIn("SN-W9" to "Hall")
        watch()
        for ((message, text) in listOf(
            "cameraConflict" to string(R.string.exception_camera_conflict).replace("xxx", "Hall"),
            "cameraClosed" to string(R.string.exception_camera_closed),
            "withoutCamera" to string(R.string.exception_without_camera)
        )) {
            // The reports are sent one at a time. The refresh that ends each round brings back the
            // picture, so the next report starts from the normal view.
            tv.send(message)
            StandIns.waitUntil { exception() == text }
            // Each of these reports leaves the TV's channel with no engine.
            assertEquals(0, NRtcChannels.engines("SN-W9"))
            tap(R.id.btn_refresh)
            StandIns.waitUntil { videoShown() }
        }
    }
}
