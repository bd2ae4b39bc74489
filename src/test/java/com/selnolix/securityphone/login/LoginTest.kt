/*
 * Drives the sign-in flow under Robolectric. The test opens LoginActivity and plays the sign-in
 * page's redirect by calling the WebView client's onPageStarted with a code from
 * StandIns.api.signIn, then checks where the activity goes. A new user is sent on to
 * SetNickNameActivity. A bad code or a known user is handled inside LoginActivity itself. Each
 * test starts logged out, and Accounts.closeAll runs after it, so the login state and open screens
 * do not carry over to the next test.
 */
package com.selnolix.securityphone.login

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.selnolix.securityphone.Accounts
import com.selnolix.securityphone.R
import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.common.SetNickNameActivity
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.support.UserPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * DataCache holds the signed-in state for the whole test process, so each test clears it
     * first.
     */
    @Before
    fun loggedOut() = DataCache.logout()

    @After
    fun close() = Accounts.closeAll()

    /** The sign-in page redirects to the app's address with the login code. */
    private fun redirect(login: LoginActivity, code: String) {
        val web = login.findViewById<WebView>(R.id.web_view)
        // Only the query counts here: code carries the value under test, and state is a fixed
        // filler.
        shadowOf(web).webViewClient.onPageStarted(web, "http://www.vendor.example/ucenter/member/getToken?code=$code&state=x", null)
    }

    @Test
    fun aNewUserSignsInSetsANicknameAndTheMeTabShowsThem() {
        val main = Accounts.startMain()
        Accounts.click(main, R.id.btn_about)
        Accounts.click(main, R.id.btn_login)
        val login = Accounts.follow(main, LoginActivity::class.java)
        redirect(login, StandIns.api.signIn("13700000001"))
        // A started activity is the sign that the code was exchanged, so the stored user name is
        // checked only after that.
        StandIns.waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals("13700000001", UserPreference.userName)
        val nick = Accounts.follow(login, SetNickNameActivity::class.java)
        nick.findViewById<EditText>(R.id.et_nick_name).setText("Ann")
        Accounts.click(nick, R.id.btn_complete)
        StandIns.waitUntil { nick.isFinishing }
        // Hands the finished nickname screen's result back to LoginActivity, which the assertions
        // below then expect to have finished with RESULT_OK.
        Accounts.returnResult(nick, login)
        // The flow reaches MqttManager.connect and closes with RESULT_OK.
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // The Me tab is read only after MainActivity has received the login screen's result.
        Accounts.returnResult(login, main)
        assertEquals("Ann", main.findViewById<TextView>(R.id.tv_user_nick_name).text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.btn_login).visibility)
    }

    @Test
    fun aBadCodeReloadsThePageAndAKnownUserIsDoneAtOnce() {
        Accounts.user("13700000002", "Bob")
        val login = Accounts.open(LoginActivity::class.java)
        val web = login.findViewById<WebView>(R.id.web_view)
        redirect(login, "no-such-code")
        // A failed exchange hides the WebView at once, before any wait; it is visible again once
        // the authorize page has been reloaded.
        assertEquals(View.GONE, web.visibility)
        StandIns.waitUntil { ShadowToast.getTextOfLatestToast() == login.getString(R.string.login_failed) }
        assertTrue(shadowOf(web).lastLoadedUrl.contains("oauth2/authorize"))
        assertEquals(View.VISIBLE, web.visibility)

        redirect(login, StandIns.api.signIn("13700000002"))
        StandIns.waitUntil { UserPreference.nickName == "Bob" }
        // The known user gets no nickname screen. Two seconds of main-looper time let
        // LoginActivity finish, and no other activity is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
