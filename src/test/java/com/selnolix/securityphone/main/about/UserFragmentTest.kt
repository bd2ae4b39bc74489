/*
 * Tests the Me tab in UserFragment for a signed-in user: it shows their nickname, phone number and
 * bound TVs, and it handles logout. Accounts sets up the server-side state before MainActivity
 * starts. The Refreshes subscriber counts RefreshDeviceEvent posts on the default EventBus, so the
 * test can tell how many refreshes the logout causes.
 */
package com.selnolix.securityphone.main.about

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnolix.securityphone.Accounts
import com.selnolix.securityphone.R
import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.main.about.version.VersionActivity
import com.selnolix.securityphone.entity.event.RefreshDeviceEvent
import com.selnolix.securityphone.support.DataCache
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserFragmentTest {
    @After
    fun close() = Accounts.closeAll()

    @Test
    fun theMeTabShowsTheUserAndTheirTvs() {
        StandIns.api.addTv("SN-U1", "Kitchen")
        // Uma binds the TV with a password, which makes her its admin, so her row shows the admin
        // icon.
        Accounts.bind(Accounts.signIn("13900000001", "Uma"), "SN-U1", "1234")
        val main = Accounts.startMain()
        Accounts.click(main, R.id.btn_about)
        val list = main.findViewById<RecyclerView>(R.id.rv_device)
        StandIns.waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals("Uma", main.findViewById<TextView>(R.id.tv_user_nick_name).text)
        assertEquals("13900000001", main.findViewById<TextView>(R.id.tv_user_telnum).text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.btn_login).visibility)
        assertEquals(main.getString(R.string.add_tv), main.findViewById<TextView>(R.id.btn_add_device).text)
        val row = Accounts.rows(list)[0]
        assertEquals("Kitchen", row.findViewById<TextView>(R.id.tv_name).text)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ic_admin).visibility)
        Accounts.click(main, R.id.item_user_version)
        assertEquals(VersionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    class Refreshes {
        var count = 0

        @Subscribe
        fun on(event: RefreshDeviceEvent) {
            count++
        }
    }

    @Test
    fun logoutAsksThenShowsTheLoggedOutTab() {
        Accounts.signIn("13900000002", "Leo")
        val refreshes = Refreshes().also { EventBus.getDefault().register(it) }
        val main = Accounts.startMain()
        // Starting MainActivity while signed in posts one refresh of its own. The count is cleared
        // so that the later check sees only the refresh from logging out.
        StandIns.waitUntil { refreshes.count == 1 }
        refreshes.count = 0
        Accounts.click(main, R.id.btn_about)
        Accounts.click(main, R.id.item_user_login_out)
        Accounts.confirm()
        // Unregistered before the assertions, so the subscriber does not stay on the shared
        // default bus if one of them fails.
        EventBus.getDefault().unregister(refreshes)
        assertFalse(DataCache.isLogin)
        assertEquals(1, refreshes.count)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btn_login).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.item_user_login_out).visibility)
        assertEquals(main.getString(R.string.login), main.findViewById<TextView>(R.id.tv_user_nick_name).text)
    }
}
