/*
 * Tests the nickname editor reached from the Me tab's head item. The field starts with the current
 * nickname, and clearing it disables the finish button. A name the screen refuses brings a toast.
 * An accepted name is saved both locally and on the server, and the Me tab shows it once
 * MainActivity is brought back to the front.
 */
package com.selnolix.securityphone.main.about.modifyuserinfo

import android.widget.EditText
import android.widget.TextView
import com.selnolix.securityphone.Accounts
import com.selnolix.securityphone.R
import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.StandIns.await
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.UserPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModifyUserInfoTest {
    @After
    fun close() = Accounts.closeAll()

    @Test
    fun theNewNicknameIsStoredAndShownInTheMeTab() {
        val id = Accounts.signIn("13500000001", "Old")
        val main = Accounts.startMain()
        Accounts.click(main, R.id.btn_about)
        Accounts.click(main, R.id.item_user_head)
        val screen = Accounts.follow(main, ModifyUserInfoActivity::class.java)
        val field = screen.findViewById<EditText>(R.id.et_user_nick)
        assertEquals("Old", field.text.toString())
        Accounts.click(screen, R.id.ic_clear)
        assertFalse(screen.findViewById<TextView>(R.id.btn_modify_finish).isEnabled)

        // a_b is refused with the modify_need_name toast, while a name that mixes Chinese and
        // Latin letters is accepted.
        field.setText("a_b")
        Accounts.click(screen, R.id.btn_modify_finish)
        assertEquals(screen.getString(R.string.modify_need_name), ShadowToast.getTextOfLatestToast())
        field.setText("新名New")
        Accounts.click(screen, R.id.btn_modify_finish)
        StandIns.waitUntil { screen.isFinishing }
        assertEquals("新名New", UserPreference.nickName)
        assertEquals("新名New", AccountService.getNickNameByUserId(id).await().data!!.nickName)
        // comeBack brings MainActivity back to the front before the tab's nickname is read.
        Accounts.comeBack(main)
        assertEquals("新名New", main.findViewById<TextView>(R.id.tv_user_nick_name).text)
    }
}
