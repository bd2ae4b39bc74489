/*
 * Tests DeviceManageActivity, reached from a TV's row in the Me tab, both for the TV's admin and
 * for a plain user. threeUsers binds three accounts to a new TV, so the first becomes admin, and
 * it leaves Al signed in unless the test signs in again. users waits until the user list holds the
 * expected number of rows before reading them. tap drives a permission SwitchButton with real
 * touch events. Results are checked on screen and also through AccountService, so each change is
 * seen to reach the server.
 */
package com.selnolix.securityphone.main.about.device_manage

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnolix.securityphone.Accounts
import com.selnolix.securityphone.R
import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.StandIns.await
import com.selnolix.securityphone.main.MainActivity
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.utils.EncryptUtil
import com.selnolix.securityphone.widget.dialog.LoadingDialog
import com.suke.widget.SwitchButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceManageTest {
    @After
    fun close() = Accounts.closeAll()

    /** From the "me" tab's row of the TV to its management screen. */
    private fun manage(main: MainActivity): DeviceManageActivity {
        Accounts.click(main, R.id.btn_about)
        val tvs = main.findViewById<RecyclerView>(R.id.rv_device)
        // The Me tab fills its TV list later, so the row is clicked only once exactly one TV is
        // listed.
        StandIns.waitUntil { tvs.adapter!!.itemCount == 1 }
        Accounts.rows(tvs)[0].performClick()
        return Accounts.follow(main, DeviceManageActivity::class.java)
    }

    private fun users(screen: Activity, count: Int): List<View> {
        val list = screen.findViewById<RecyclerView>(R.id.rv_user)
        // Waiting for the exact count lets callers read the list only after an add or delete has
        // shown up in it.
        StandIns.waitUntil { list.adapter!!.itemCount == count }
        return Accounts.rows(list)
    }

    private fun nick(row: View) = row.findViewById<TextView>(R.id.tv_nick_name).text.toString()

    /** A finger taps the switch; its animation then runs to the end. */
    private fun tap(switch: SwitchButton) {
        // A down and an up at the centre, 50 ms apart, make a tap and not a drag. The second of
        // looper time lets the switch's animation finish before its state is read.
        val x = switch.width / 2f
        val y = switch.height / 2f
        switch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        switch.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Al binds the TV first (its admin, with password 2468), then Bea and Cy; Al is signed in. */
    private fun threeUsers(sn: String): List<Int> {
        // The serial number goes into each phone number, so every test creates its own users for
        // its own TV.
        StandIns.api.addTv(sn, "Den")
        val bea = Accounts.user("bea-$sn", "Bea")
        val cy = Accounts.user("cy-$sn", "Cy")
        val al = Accounts.signIn("al-$sn", "Al")
        // Al binds first and sets the TV password, so Al is the admin; Bea and Cy bind without
        // one. The ids come back as Al, Bea, Cy in that order, which is how callers destructure
        // them.
        Accounts.bind(al, sn, "2468")
        Accounts.bind(bea, sn)
        Accounts.bind(cy, sn)
        return listOf(al, bea, cy)
    }

    @Test
    fun theAdminSeesTheOthersRemovesOneAndLeavesTheTv() {
        val (_, bea, cy) = threeUsers("SN-D1")
        val main = Accounts.startMain()
        val screen = manage(main)
        // The admin's list shows only the other users, in the order they bound, and leaves out Al.
        assertEquals(listOf("Bea", "Cy"), users(screen, 2).map { nick(it) })
        StandIns.waitUntil { screen.findViewById<TextView>(R.id.tv_password).text.toString() == "2468" }

        Accounts.click(screen, R.id.btn_edit)
        // Index 1 is Cy. After the confirm only Bea is left, and Cy's own bound list on the server
        // is empty.
        users(screen, 2)[1].findViewById<View>(R.id.btn_delete).performClick()
        Accounts.confirm()
        StandIns.waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.unbind_success) }
        assertEquals(listOf("Bea"), users(screen, 1).map { nick(it) })
        assertTrue(AccountService.getBoundTvEntity(cy).await().data!!.isEmpty())

        Accounts.click(screen, R.id.btn_edit)
        // The admin unbinds the TV itself here; afterwards Bea's bindings are empty as well, not
        // only Al's.
        Accounts.click(screen, R.id.item_unbind_tv)
        Accounts.confirm()
        StandIns.waitUntil { screen.isFinishing }
        Accounts.returnResult(screen, main)
        StandIns.waitUntil { DataCache.deviceList.isEmpty() }
        assertTrue(AccountService.getBoundTvEntity(bea).await().data!!.isEmpty())
    }

    private fun switches(screen: Activity, count: Int) = users(screen, count).map { it.findViewById<SwitchButton>(R.id.switch_monitor) }

    @Test
    fun permissionSwitchesReachTheServerAndAFailedOneTurnsBack() {
        val (_, bea, cy) = threeUsers("SN-D2")
        val screen = manage(Accounts.startMain())
        tap(switches(screen, 2)[0])
        StandIns.waitUntil { ShadowToast.getTextOfLatestToast() == "已关闭用户“Bea”的监控权限" }
        assertFalse(AccountService.getBoundTvEntity(bea).await().data!!.single().isPermitted)

        // Removing Bea binds Cy's row to the holder of Bea's switched-off row: that asks for nothing.
        Accounts.click(screen, R.id.btn_edit)
        users(screen, 2)[0].findViewById<View>(R.id.btn_delete).performClick()
        Accounts.confirm()
        users(screen, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Accounts.click(screen, R.id.btn_edit)

        // Cy leaves from their own phone: switching Cy off then fails, and the switch turns back.
        AccountService.unbindTvUser("SN-D2", false, cy).await()
        tap(switches(screen, 1)[0])
        // The LoadingDialog closing marks the end of the failed request. The extra second lets the
        // switch animate back before isChecked is read.
        StandIns.waitUntil { ShadowDialog.getLatestDialog().let { it is LoadingDialog && !it.isShowing } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(switches(screen, 1)[0].isChecked)
        // No toast announcing that Cy's permission was turned on is ever shown, because the
        // request failed.
        assertFalse(ShadowToast.showedToast("已开启用户“Cy”的监控权限"))
    }

    @Test
    fun aUserWhoIsNoAdminSeesNeitherUsersNorPassword() {
        val (_, bea, _) = threeUsers("SN-D3")
        // Signing in again as Bea after the setup means the screen is seen by a user who is not
        // the admin.
        Accounts.signIn("bea-SN-D3", "Bea")
        val screen = manage(Accounts.startMain())
        for (id in listOf(R.id.item_set_tv_password, R.id.rv_user, R.id.layout_rv_title)) {
            assertEquals(View.GONE, screen.findViewById<View>(id).visibility)
        }
        Accounts.click(screen, R.id.item_unbind_tv)
        // The confirmation text names the TV by its name, Den.
        assertEquals("确定解除与“Den”的绑定吗？", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message_1).text)
        Accounts.confirm()
        StandIns.waitUntil { screen.isFinishing }
        assertTrue(AccountService.getBoundTvEntity(bea).await().data!!.isEmpty())
    }

    @Test
    fun theAdminSetsANewTvPassword() {
        val (al) = threeUsers("SN-D4")
        val screen = manage(Accounts.startMain())
        val password = screen.findViewById<TextView>(R.id.tv_password)
        StandIns.waitUntil { password.text.toString() == "2468" }
        Accounts.click(screen, R.id.item_set_tv_password)
        val set = Accounts.follow(screen, SetPasswordActivity::class.java)
        // 300 ms of looper time pass before the four boxes are read; by then they must already
        // hold the current password.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val boxes = listOf(R.id.et_password_1, R.id.et_password_2, R.id.et_password_3, R.id.et_password_4).map { set.findViewById<EditText>(it) }
        assertEquals("2468", boxes.joinToString("") { it.text })
        // Box i gets 2·i+1, so the boxes read 1, 3, 5 and 7, and the new password is 1357.
        boxes.forEachIndexed { i, box -> box.setText("${2 * i + 1}") }
        Accounts.click(set, R.id.btn_complete)
        StandIns.waitUntil { set.isFinishing }
        Accounts.returnResult(set, screen)
        assertEquals("1357", password.text.toString())
        // The server returns the password encrypted; EncryptUtil.decrypt must give back the digits
        // that were set on screen.
        assertEquals("1357", EncryptUtil.decrypt(AccountService.getUserInfo("SN-D4", al, 1).await().data!!.password))
    }
}
