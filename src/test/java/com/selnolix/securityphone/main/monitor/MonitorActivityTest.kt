/*
 * Drives MonitorActivity under Robolectric against a TV signed in through the Watching base class.
 * Each test starts the activity through MonitorActivity.launch, builds it from the intent that
 * call started, and takes it down in a finally block. The first two tests grant storage and
 * register free space. They then check that the voice, talk, record and snapshot buttons act, that
 * files are written, and that no sensor listener is left after close. The third test rebinds the
 * TV so that it has no manager and checks the no-permission notice. Conditions that depend on the
 * TV or the broker are retried with StandIns.waitUntil.
 */
package com.selnolix.securityphone.main.monitor

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.netease.nrtc.sdk.NRtcChannels
import com.selnolix.securityphone.Accounts
import com.selnolix.securityphone.R
import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.StandIns.await
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.UserPreference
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
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MonitorActivityTest : Watching() {

    @Test
    fun theOldMonitorScreenJoinsTheTvAndItsButtonsAct() {
        // tvUid = 100 fixes the uid that the listening check after the voice tap is made against.
        val tv = signIn("SN-O1" to "Hall", tvUid = 100)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED) // storage with 200 MB free
        // Registers 100,000 blocks in total, 50,000 free and 50,000 available, on the same
        // directory the activity writes under.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000)
        // launch only starts an activity. The intent it started is read back with
        // nextStartedActivity, and setup runs the built activity through create, start and resume.
        MonitorActivity.launch(app, "Hall", openId.toLong(), "SN-O1")
        val screen = Robolectric.buildActivity(MonitorActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val monitor = screen.get()
        try {
        val click = { id: Int -> monitor.findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
        // Buttons are clicked only once the TV has received in_channel and the full-screen button
        // is visible.
        StandIns.waitUntil { tv.received.contains("in_channel") && monitor.findViewById<View>(R.id.ic_full_screen_set).visibility == View.VISIBLE }

        click(R.id.ic_voice_set)
        assertTrue(NRtcChannels.listening("SN-O1", 100))
        click(R.id.ic_comcnt)
        // The talk tap opens a dialog, and its negative button is pressed. The talk timer is still
        // expected to appear.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_negative).performClick()
        assertEquals(View.VISIBLE, monitor.findViewById<View>(R.id.tv_comcnt_time).visibility)
        click(R.id.ic_video_record)
        assertEquals(View.VISIBLE, monitor.findViewById<View>(R.id.tv_video_record_time).visibility)
        // The second tap on record stops it, and this is checked through the finish toast rather
        // than through a file.
        click(R.id.ic_video_record)
        assertEquals(ResourceUtil.getString(R.string.video_record_finish), ShadowToast.getTextOfLatestToast())
        click(R.id.ic_pic_capture)
        assertEquals(ResourceUtil.getString(R.string.snapShot_success), ShadowToast.getTextOfLatestToast())
        } finally {
            // Runs even when an assertion fails, so the activity is paused, stopped and destroyed
            // in every outcome.
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun theVideoAndTheSnapshotAreSavedAndTheSensorIsLeftOnClose() {
        val tv = signIn("SN-O2" to "Hall", tvUid = 100)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000)
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Adds an accelerometer so the activity has a sensor it can register on. The listener
        // count is checked after close.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        MonitorActivity.launch(app, "Hall", openId.toLong(), "SN-O2")
        val screen = Robolectric.buildActivity(MonitorActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val monitor = screen.get()
        try {
            val click = { id: Int -> monitor.findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
            StandIns.waitUntil { tv.received.contains("in_channel") && ShadowDialog.getLatestDialog()?.isShowing == false } // the TV is shown
            click(R.id.ic_video_record)
            click(R.id.ic_video_record)
            click(R.id.ic_pic_capture)
            val saved = File(Environment.getExternalStorageDirectory(), "DCIM/Selnolix")
            // Retried until the folder holds exactly one file of each kind. For a.mp4 and b.jpg
            // the extensions sort to [jpg, mp4]. A missing folder gives null and keeps the wait
            // going, and so does a third file.
            StandIns.waitUntil { saved.list()?.map { it.substringAfterLast('.') }?.sorted() == listOf("jpg", "mp4") }
        } finally {
            screen.pause().stop().destroy()
        }
        // Checked after destroy, so any listener the activity put on the accelerometer must be
        // gone by then.
        assertEquals(0, shadowOf(sensors).listeners.size)
    }

    @Test
    fun aTvWithoutAManagerStillGetsTheNoPermissionNotice() {
        signIn("SN-O3" to "Hall", tvUid = 100)
        // Its manager leaves it as a plain user does: the TV keeps a user but has no manager.
        Accounts.bind(Accounts.user("other${System.nanoTime()}"), "SN-O3")
        // The current user is unbound and added back with the name Me. Its authority is then set
        // to false, so it watches a TV it may not view.
        AccountService.unbindTvUser("SN-O3", false, openId).await()
        AccountService.addDevice(openId, "SN-O3", UserPreference.userName, true, "Me", "").await()
        AccountService.updateAccountAuthority("SN-O3", openId, false).await()
        val app = RuntimeEnvironment.getApplication()
        MonitorActivity.launch(app, "Hall", openId.toLong(), "SN-O3")
        val screen = Robolectric.buildActivity(MonitorActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        try {
            // XXX is filled with the TV name and YYY with an empty string, since there is no
            // manager to name.
            val notice = ResourceUtil.getString(R.string.no_permit).replace("XXX", "Hall").replace("YYY", "")
            // The loading dialog comes first; the notice follows once the manager lookup has answered.
            StandIns.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_message_1)?.text?.toString() == notice }
            // Closed once the app's MQTT client is on the broker, not while it connects.
            StandIns.waitUntil { StandIns.brokerClients.any { it.startsWith("security_camera/$openId/") } }
        } finally {
            screen.pause().stop().destroy()
        }
    }
}
