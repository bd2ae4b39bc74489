/*
 * Signs the user in through an OAuth authorization page loaded in a WebView and turns the returned
 * code into a stored session. The WebViewClient watches each page start for a URL carrying
 * "code=". From there, getToken exchanges the code for an access token, getUserInfo fetches and
 * stores the account profile, and the presenter is asked for the nickname. onGetNickName either
 * sends the user to SetNickNameActivity when no nickname exists or stores the nickname it
 * received. Both routes end by setting RESULT_OK, connecting MqttManager and finishing. Each
 * failure along the way shows the WebView again and reloads loginUrl so the user can retry.
 */
package com.selnolix.securityphone.login

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selnolix.securityphone.R
import com.selnolix.securityphone.base.BaseActivity
import com.selnolix.securityphone.common.SetNickNameActivity
import com.selnolix.securityphone.network.entity.AccessTokenEntity
import com.selnolix.securityphone.network.entity.UserCenterInfoEntity
import com.selnolix.securityphone.network.mqtt.MqttManager
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.utils.ResourceUtil
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * 描述：登录
 */
class LoginActivity : BaseActivity(), NickNameView {

    private val webView by lazy { findViewById<WebView>(R.id.web_view) }

    /**
     * Its results arrive through the NickNameView callbacks below.
     */
    private val presenter: NickNamePresenter = NickNamePresenter.Impl(this, lifecycle)

    /**
     * Authorization page loaded at start and loaded again after each failure.
     */
    private val loginUrl =
            "https://account.vendor.example/api/oauth2/authorize?" +
                    "app_id=YOUR_APP_ID&" +
                    "response_type=code&" +
                    "redirect_uri=http%3A%2F%2Fwww.vendor.example%2Fucenter%2Fmember%2FgetToken&" +
                    "state=http%3A%2F%2Fwww.vendor.example%2Fpassport.html#/login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initWebView()
    }

    private fun initWebView() {
        val webSettings = webView.settings
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setSupportZoom(true)
        webSettings.useWideViewPort = true
        webSettings.domStorageEnabled = true
        webView.setInitialScale(100)
        webView.setBackgroundColor(0)

        webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Query part is left out as it may carry the authorization code
                Log.i("login_trace", "onPageStarted-url:${url?.substringBefore("?")}")
                // Example: a URL ending in "getToken?code=abc123&state=xyz" yields "abc123", which
                // is the text after the first "code=" cut at the next "&"; with no "&", the rest
                // of the URL is taken.
                url?.run {
                    if (contains("code=")) {
                        webView.run {
                            // The WebView is hidden while the code is exchanged; each error path
                            // makes it visible again.
                            if (visibility == View.VISIBLE) visibility = View.GONE
                        }
                        val code = substringAfter("code=").substringBefore("&")
                        DataCache.loginCode = code
                        getToken(code)
                    }
                }
            }
        }
        webView.webChromeClient = WebChromeClient()
        Log.i("login_trace", "initWebView-$loginUrl")
        webView.loadUrl(loginUrl)
        webView.requestFocus()
        // On press and release, the WebView takes focus if it lacks it; returning false leaves the
        // touch for the WebView to handle as usual.
        webView.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                    if (!webView.hasFocus()) {
                        view.requestFocusFromTouch()
                    }
                }
            }
            false
        }
    }

    private fun getToken(code: String) {
        Log.i("login_trace", "getToken")
        // A token from onNext goes straight to getUserInfo, which replaces the loading text;
        // onComplete does nothing.
        AccountService.accessToken(code)
            .subscribe(object : Observer<AccessTokenEntity> {
                override fun onSubscribe(d: Disposable) {
                    showLoading(ResourceUtil.getString(R.string.getting_token), true)
                }

                override fun onNext(t: AccessTokenEntity) {
                    Log.i("login_trace", "onNext")
                    getUserInfo(t.accessToken)
                }

                override fun onError(e: Throwable) {
                    // Dismisses the dialog, shows the page again and reloads the login URL, so the
                    // flow restarts from authorization.
                    dismissLoadingDialog()
                    toast(ResourceUtil.getString(R.string.login_failed))
                    webView.run {
                        if (visibility != View.VISIBLE) {
                            visibility = View.VISIBLE
                        }
                    }
                    webView.loadUrl(loginUrl)
                    Log.e("login_trace", "onError-${e.message}")
                }

                override fun onComplete() {
                }

            })
    }

    private fun getUserInfo(accessToken: String) {
        AccountService.getUserCenterUserInfo(accessToken)
            .subscribe(object : Observer<UserCenterInfoEntity> {
                override fun onSubscribe(d: Disposable) {
                    showLoading(ResourceUtil.getString(R.string.getting_user_info), true)
                }

                override fun onNext(t: UserCenterInfoEntity) {
                    Log.i("login_trace", "onNext-$t")
                    // openId arrives as text and is parsed to Int; the same number is stored and
                    // passed on to fetch the nickname. The dialog stays up here because the
                    // presenter callbacks dismiss it.
                    UserPreference.openId = t.openId.toInt()
                    UserPreference.userName = t.userName
                    UserPreference.userAvatar = t.avatar
                    presenter.getNickName(t.openId.toInt())
                }

                override fun onError(e: Throwable) {
                    Log.e("login_trace", "onError-${e.message}")
                    toast(ResourceUtil.getString(R.string.login_failed))
                    dismissLoadingDialog()
                    webView.run {
                        if (visibility != View.VISIBLE) {
                            visibility = View.VISIBLE
                        }
                    }
                    webView.loadUrl(loginUrl)
                }

                override fun onComplete() {
                }

            })
    }

    /**
     * Only stores the value; it plays no part in finishing the login.
     */
    override fun onGetSeeUUid(seeUUid: String) {
        UserPreference.seeUUid = seeUUid
    }

    override fun onGetNickName(nickName: String) {
        // An empty nickname sends the user to SetNickNameActivity with the WebView hidden; only a
        // RESULT_OK from that screen completes the login the same way as the other branch.
        if (TextUtils.isEmpty(nickName)) {
            dismissLoadingDialog()
            webView.run {
                if (visibility == View.VISIBLE) {
                    visibility = View.GONE
                }
            }
            startActivityForResult(SetNickNameActivity::class.java) {
                if (it == RESULT_OK) {
                    setResult(Activity.RESULT_OK)
                    MqttManager.connect()
                    finish()
                }
            }
        } else {
            UserPreference.nickName = nickName
            // A known nickname is stored and a success message shown; the callback given to
            // dismissLoadingDialog with 1500L sets RESULT_OK, connects MQTT and finishes.
            showLoading(ResourceUtil.getString(R.string.login_success), false, true)
            dismissLoadingDialog(1500L) {
                setResult(Activity.RESULT_OK)
                MqttManager.connect()
                finish()
            }
        }
    }

    /**
     * Presenter failures restart from the login page just like token and profile errors, showing
     * the generic login-failed text rather than message.
     */
    override fun onError(message: String?, t: Throwable?) {
        dismissLoadingDialog()
        toast(ResourceUtil.getString(R.string.login_failed))
        webView.run {
            if (visibility != View.VISIBLE) {
                visibility = View.VISIBLE
            }
        }
        webView.loadUrl(loginUrl)
    }
}
