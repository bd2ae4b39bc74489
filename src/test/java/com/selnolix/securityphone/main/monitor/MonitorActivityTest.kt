package com.selnolix.securityphone.main.monitor

import android.Manifest
import android.os.Environment
import android.os.Looper
import android.view.View
import com.netease.nrtc.sdk.NRtcChannels
import com.selnolix.securityphone.R
import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.utils.ResourceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MonitorActivityTest : Watching() {

    @Test
    fun theOldMonitorScreenJoinsTheTvAndItsButtonsAct() {
        val tv = signIn("SN-O1" to "Hall", tvUid = 100)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED) // storage with 200 MB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000)
        MonitorActivity.launch(app, "Hall", openId.toLong(), "SN-O1")
        val screen = Robolectric.buildActivity(MonitorActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val monitor = screen.get()
        try {
        val click = { id: Int -> monitor.findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
        StandIns.waitUntil { tv.received.contains("in_channel") && monitor.findViewById<View>(R.id.ic_full_screen_set).visibility == View.VISIBLE }

        click(R.id.ic_voice_set)
        assertTrue(NRtcChannels.listening("SN-O1", 100))
        click(R.id.ic_comcnt)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_negative).performClick()
        assertEquals(View.VISIBLE, monitor.findViewById<View>(R.id.tv_comcnt_time).visibility)
        click(R.id.ic_video_record)
        assertEquals(View.VISIBLE, monitor.findViewById<View>(R.id.tv_video_record_time).visibility)
        click(R.id.ic_video_record)
        assertEquals(ResourceUtil.getString(R.string.video_record_finish), ShadowToast.getTextOfLatestToast())
        click(R.id.ic_pic_capture)
        assertEquals(ResourceUtil.getString(R.string.snapShot_success), ShadowToast.getTextOfLatestToast())
        } finally {
            screen.pause().stop().destroy()
        }
    }
}
