/*
 * Shows a privacy page in a web view and falls back to a local text block when the page cannot
 * load. onCreate fills the local text, sets up the web view and its client, and shows a loading
 * dialog. It then loads a URL at once if the privacy request already succeeded, or else registers
 * callbacks and starts that request. A main-frame error, or a request error with no saved URL,
 * switches to the local layout. The isError flag carries that outcome from onReceivedError to
 * onPageFinished.
 */
package com.selnolix.securityphone.main;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnolix.securityphone.NRtcApplication;
import com.selnolix.securityphone.R;
import com.selnolix.securityphone.base.BaseActivity;
import com.selnolix.securityphone.network.service.PrivacyNetworkRequest;
import com.selnolix.securityphone.utils.CommonUtil;
import com.selnolix.securityphone.utils.ResourceUtil;
import com.selnolix.securityphone.utils.Util;

public class PrivacyActivity extends BaseActivity {
    private ConstraintLayout constraintLayout;
    private ScrollView scrollView;
    private WebView webView;
    /**
     * Set by a main-frame error, then read and cleared in onPageFinished, so a failed load does
     * not reveal the web view and the next load starts unflagged.
     */
    private Boolean isError = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        TextView privacyContent = findViewById(R.id.privacy_content_activity);
        privacyContent.setText(R.string.privacy_content1_new);

        privacyContent.append(getString(R.string.privacy_content2_new));
        privacyContent.setMovementMethod(ScrollingMovementMethod.getInstance());

        constraintLayout = findViewById(R.id.privacy_content_local);
        webView = findViewById(R.id.activity_privacy_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Online, pages load normally; offline, cached copies are used even if stale, and the
        // network is tried only when nothing is cached.
        if (CommonUtil.INSTANCE.isNetworkAvailable(this)) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.getSettings().setAppCacheEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                if (!isError) {
                    PrivacyActivity.this.webView.setVisibility(View.VISIBLE);
                    dismissLoadingDialog();
                }
                isError = false;
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(webView, request, error);
                // Only the page itself failing is a failed page; a picture or script of it is not.
                if (request.isForMainFrame()) {
                    showNormalContent();
                    isError = true;
                }
            }
        };

        // The dialog is dismissed only by an error-free page finish or by showNormalContent, so
        // every path below must reach one of them.
        showLoading("正在加载", false, false);
        webView.setWebViewClient(webViewClient);

        switch (PrivacyNetworkRequest.INSTANCE.getNetWorkState()) {
             case SUCCUSS:
                 webView.loadUrl(PrivacyNetworkRequest.INSTANCE.getDetail());
                 break;
             default:
                 // The listeners are set before getPrivacyH5 starts the request, so its result
                 // finds them in place; success loads the fetched URL, failure tries the saved
                 // one.
                 PrivacyNetworkRequest.INSTANCE.setHttpListener(() -> {
                     webView.loadUrl(PrivacyNetworkRequest.INSTANCE.getDetail());
                     return null;
                 });

                 PrivacyNetworkRequest.INSTANCE.setHttpErrorListener(() -> {
                     loadLoaclH5();
                     return null;
                 });

                 PrivacyNetworkRequest.INSTANCE.getPrivacyH5(1);
                 break;
         }

    }

    void showNormalContent() {
        constraintLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        dismissLoadingDialog();
    }

    void loadLoaclH5() {
        // Reads a URL saved in shared preferences under a key taken from a string resource, with
        // an empty default; empty means nothing was saved, so the local text is shown instead.
        String url = Util.loadsharedstring(ResourceUtil.INSTANCE.getString(R.string.privacy_detail_h5), NRtcApplication.global, "");
        if (!url.equals("")) {
            webView.loadUrl(url);
        } else {
            showNormalContent();
        }
    }
}
