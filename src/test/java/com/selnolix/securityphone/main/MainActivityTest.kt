/*
 * Checks MainActivity's start and tab handling under Robolectric, starting from the LoadActivity
 * splash. Every ActivityController a test builds goes into opened, and close tears them down
 * newest first after each test. start proves that the splash waits exactly two seconds of
 * main-looper time before it starts MainActivity, and then builds MainActivity from that same
 * intent. The tests then check the visible tab, the title and the button colour, the fragments
 * after recreation, and that each startActivityForResult callback receives only the result of its
 * own launch.
 */
package com.selnolix.securityphone.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.selnolix.securityphone.NrtcActivityManager
import com.selnolix.securityphone.R
import com.selnolix.securityphone.common.SetNickNameActivity
import com.selnolix.securityphone.main.about.UserFragment
import com.selnolix.securityphone.main.device.DeviceFragment
import com.selnolix.securityphone.main.device.photo.PhotoAlbumActivity
import com.selnolix.securityphone.main.load.LoadActivity
import com.selnolix.securityphone.utils.ResourceUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Holds the controllers in the order they were set up; close walks the list backwards, so the
     * last one opened is destroyed first.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /** Closes what a test opened: the app's foreground count would otherwise stay up for later tests. */
    @After
    fun close() = opened.reversed().forEach { it.pause().stop().destroy() }

    /** The start: the splash hands on to MainActivity after 2 s. */
    private fun start(): MainActivity {
        val splash = Robolectric.buildActivity(LoadActivity::class.java).setup().also { opened += it }.get()
        // 1900 ms of looper time is just short of the 2 s delay, so nothing may have started yet.
        // The next 100 ms reaches exactly 2000 ms and must start MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        // MainActivity is built from the splash's own intent, so any extras the splash put on it
        // are kept.
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().also { opened += it }.get()
    }

    @Test
    fun theSplashOpensMainActivityOnTheDeviceTab() {
        val main = start()
        assertTrue(main.currentFragment is DeviceFragment)
        assertTrue(main.deviceFragment.isVisible)
        assertSame(main, NrtcActivityManager.getCurrentActivity())
        assertEquals(ResourceUtil.getColor(R.color.blue), main.findViewById<TextView>(R.id.btn_device).currentTextColor)
    }

    @Test
    fun aSplashPausedByADialogStillHandsOn() {
        val splash = Robolectric.buildActivity(LoadActivity::class.java).setup().also { opened += it }
        // A pause and resume before the delay ends must not cancel the pending hand-off: after
        // 2000 ms the next activity is still MainActivity.
        splash.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(MainActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun aMainActivityMadeAgainFromItsSavedStateShowsOnePage() {
        start()
        // recreate destroys and rebuilds the activity, so the fragment manager restores its
        // fragments from saved state. The checks require exactly three fragments, with only the
        // device page visible, so no duplicate was added on top of the restored ones.
        @Suppress("UNCHECKED_CAST")
        val main = (opened.last() as ActivityController<MainActivity>).recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, main.supportFragmentManager.fragments.size)
        assertEquals(listOf(main.deviceFragment), main.supportFragmentManager.fragments.filter { it.isVisible })
    }

    @Test
    fun theTabsSwitchPagesAndTitles() {
        val main = start()
        val title = main.findViewById<TextView>(R.id.tv_title)
        assertEquals(main.getString(R.string.app_name), title.text)

        main.findViewById<TextView>(R.id.btn_about).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.currentFragment is UserFragment)
        assertTrue(main.currentFragment!!.isVisible)
        assertTrue(main.deviceFragment.isHidden)
        // The Me tab's title is compared as a fixed literal, while the device tab's title comes
        // from app_name.
        assertEquals("我的", title.text)

        main.findViewById<TextView>(R.id.btn_device).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.currentFragment is DeviceFragment)
        assertEquals(main.getString(R.string.app_name), title.text)
    }

    @Test
    fun aResultGoesOnlyToTheListenerOfItsOwnLaunch() {
        val main = start()
        val paths = mutableListOf<String?>()
        // Two launches in a row, each with its own callback. Each result is handed back through
        // the shadow together with the intent it answers. Each list must hold exactly one entry,
        // so neither callback fires for the other launch's result. The first callback takes the
        // code and the data, the second only the code.
        main.startActivityForResult(PhotoAlbumActivity::class.java) { _, data -> paths += data.getStringExtra("path") }
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("path", "/a.jpg"))
        val codes = mutableListOf<Int>()
        main.startActivityForResult(SetNickNameActivity::class.java) { codes += it }
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, Intent())
        assertEquals(listOf("/a.jpg"), paths)
        assertEquals(listOf(Activity.RESULT_OK), codes)
    }
}
