package com.selnolix.securityphone.common

import android.app.Activity
import android.widget.EditText
import com.selnolix.securityphone.Accounts
import com.selnolix.securityphone.R
import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.StandIns.await
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.widget.dialog.LoadingDialog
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

@RunWith(RobolectricTestRunner::class)
class SetNickNameTest {
    @After
    fun close() = Accounts.closeAll()

    @Test
    fun aUserWithoutNicknameIsAskedForOneAtStart() {
        val id = Accounts.signIn("13600000001", "")
        val main = Accounts.startMain()
        // Confirming the dialog must start SetNickNameActivity, which follow asserts before
        // building it.
        Accounts.confirm()
        val screen = Accounts.follow(main, SetNickNameActivity::class.java)
        screen.findViewById<EditText>(R.id.et_nick_name).setText("小明_01")
        Accounts.click(screen, R.id.btn_complete)
        // The update answers on another thread, so the looper runs until the screen finishes.
        StandIns.waitUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("小明_01", UserPreference.nickName)
        // Reading the name back from the server shows it was stored there, not only locally.
        assertEquals("小明_01", AccountService.getNickNameByUserId(id).await().data!!.nickName)
    }

    @Test
    fun onlyShortPlainNamesAreSentAndAFailureClosesTheWait() {
        Accounts.signIn("13600000002", "")
        val screen = Accounts.open(SetNickNameActivity::class.java)
        val field = screen.findViewById<EditText>(R.id.et_nick_name)
        Accounts.click(screen, R.id.btn_complete)
        assertEquals(screen.getString(R.string.nick_name_cannot_empty), ShadowToast.getTextOfLatestToast())
        field.setText("Ann!")
        // A text with any disallowed character is refused whole. Appending one character at a time
        // keeps letters, digits and underscores and drops the hyphen and space.
        assertEquals("", field.text.toString())
        "a-b c_9".forEach { field.append(it.toString()) }
        assertEquals("abc_9", field.text.toString())
        field.setText("abcdefghijkl")
        // Twelve letters are cut to their first ten.
        assertEquals("abcdefghij", field.text.toString())

        // An account the server doesn't know: the update fails.
        UserPreference.openId = 999_999
        // The field still holds abcdefghij, which passes the checks, so completing now shows the
        // loading dialog.
        Accounts.click(screen, R.id.btn_complete)
        assertTrue(ShadowDialog.getLatestDialog() is LoadingDialog)
        StandIns.waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        // After the failure the screen stays open and the local nickname keeps its empty value.
        assertFalse(screen.isFinishing)
        assertEquals("", UserPreference.nickName)
    }
}
