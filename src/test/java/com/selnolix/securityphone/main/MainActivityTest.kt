package com.selnolix.securityphone.main

import android.os.Looper
import android.widget.TextView
import com.selnolix.securityphone.NrtcActivityManager
import com.selnolix.securityphone.R
import com.selnolix.securityphone.main.about.UserFragment
import com.selnolix.securityphone.main.device.DeviceFragment
import com.selnolix.securityphone.main.load.LoadActivity
import com.selnolix.securityphone.utils.ResourceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** The start: the splash hands on to MainActivity after 2 s. */
    private fun start(): MainActivity {
        val splash = Robolectric.buildActivity(LoadActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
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
    fun theTabsSwitchPagesAndTitles() {
        val main = start()
        val title = main.findViewById<TextView>(R.id.tv_title)
        assertEquals(main.getString(R.string.app_name), title.text)

        main.findViewById<TextView>(R.id.btn_about).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.currentFragment is UserFragment)
        assertTrue(main.currentFragment!!.isVisible)
        assertTrue(main.deviceFragment.isHidden)
        assertEquals("我的", title.text)

        main.findViewById<TextView>(R.id.btn_device).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.currentFragment is DeviceFragment)
        assertEquals(main.getString(R.string.app_name), title.text)
    }
}
