/*
 * Tests the privacy consent dialog that a first MainActivity start shows, and the policy page
 * behind it. consentDialog opens MainActivity, finds the one PrivacyDialog, checks that its agree
 * button starts disabled and waits until the dialog's WebView has loaded an address. From there
 * one test lets the page load and agrees. The other reports a failed host lookup through
 * onReceivedError and disagrees. Each outcome is read from the privacy flag in the data shared
 * preferences.
 */
package com.selnolix.securityphone.main

import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.selnolix.securityphone.Accounts
import com.selnolix.securityphone.R
import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.network.ApiService
import com.selnolix.securityphone.network.service.PrivacyNetworkRequest
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.utils.Util
import com.selnolix.securityphone.widget.dialog.PrivacyDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    @Before
    fun firstStart() {
        DataCache.logout()
        // netWorkState lives outside any single test, so it is reset here along with the login
        // state.
        PrivacyNetworkRequest.netWorkState = PrivacyNetworkRequest.PrivacyNetWorkState.NORMAL
    }

    @After
    fun close() = Accounts.closeAll()

    /** The first MainActivity start's dialog, once its page address has been fetched. */
    private fun consentDialog(): Pair<MainActivity, PrivacyDialog> {
        val main = Accounts.open(MainActivity::class.java)
        // single fails if no PrivacyDialog, or more than one, was shown.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<PrivacyDialog>().single()
        assertFalse(dialog.requireViewById<Button>(R.id.privacy_agree).isEnabled)
        StandIns.waitUntil { shadowOf(web(dialog)).lastLoadedUrl != null }
        return main to dialog
    }

    private fun web(dialog: PrivacyDialog) = dialog.requireViewById<WebView>(R.id.dialog_privacy_webview)

    @Test
    fun theFirstStartAsksOnceThenThePolicyIsInTheMeTab() {
        val (main, dialog) = consentDialog()
        val page = ApiService.baseUrl + "privacy/index.html?osType=1"
        assertEquals(page, shadowOf(web(dialog)).lastLoadedUrl)
        // The fetched address is also saved as a shared string under the privacy_index_h5 key.
        assertEquals(page, Util.loadsharedstring(main.getString(R.string.privacy_index_h5), main, ""))
        // The WebView is expected to be visible only once the page load has finished.
        shadowOf(web(dialog)).webViewClient.onPageFinished(web(dialog), page)
        assertEquals(View.VISIBLE, web(dialog).visibility)
        dialog.requireViewById<Button>(R.id.privacy_agree).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(main.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("privacy", false))

        val again = Accounts.open(MainActivity::class.java)
        // getShownDialogs keeps every dialog shown during this test, so a count of one means the
        // second start adds no PrivacyDialog once consent has been stored.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is PrivacyDialog })
        Accounts.click(again, R.id.btn_about)
        Accounts.click(again, R.id.item_user_privacy)
        val privacy = Accounts.follow(again, PrivacyActivity::class.java)
        assertEquals(ApiService.baseUrl + "privacy/detail.html?osType=1",
            shadowOf(privacy.findViewById<WebView>(R.id.activity_privacy_webview)).lastLoadedUrl)
    }

    /** What the WebView engine reports when the page can't be had. */
    private val pageLost = object : WebResourceRequest {
        // The request is for the policy page and is marked as main-frame, so the failure concerns
        // the page itself and not a sub-resource.
        override fun getUrl() = Uri.parse(ApiService.baseUrl + "privacy/index.html")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * ERROR_HOST_LOOKUP is WebViewClient's code for a server name that could not be resolved.
     */
    private val hostLost = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup failed"
    }

    @Test
    fun withoutThePageTheLocalTextShowsAndDisagreeCloses() {
        val (main, dialog) = consentDialog()
        shadowOf(web(dialog)).webViewClient.onReceivedError(web(dialog), pageLost, hostLost)
        assertEquals(View.VISIBLE, dialog.requireViewById<View>(R.id.dialog_privacy_local).visibility)
        assertEquals(View.GONE, web(dialog).visibility)
        dialog.requireViewById<Button>(R.id.privacy_disagree).performClick()
        assertTrue(main.isFinishing)
        // The default here is true, so reading false proves that disagreeing wrote false, rather
        // than leaving the key unset.
        assertFalse(main.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("privacy", true))
    }
}
