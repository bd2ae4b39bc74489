/*
 * Shows the privacy notice and records the user's choice as the boolean "privacy" in the "data"
 * preferences. Both buttons stay disabled behind a loading dialog until content is ready. If the
 * privacy request already succeeded, its page loads in the WebView. Otherwise listeners are
 * registered and the request is started: success loads the page, failure tries a URL saved
 * earlier, and failing that the local text in the ScrollView is shown. Disagreeing also finishes
 * the hosting activity.
 */
package com.selnolix.securityphone.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selnolix.securityphone.NRtcApplication;
import com.selnolix.securityphone.R;
import com.selnolix.securityphone.base.BaseActivity;
import com.selnolix.securityphone.network.service.PrivacyNetworkRequest;
import com.selnolix.securityphone.utils.CommonUtil;
import com.selnolix.securityphone.utils.ResourceUtil;
import com.selnolix.securityphone.utils.Util;

public class PrivacyDialog extends AlertDialog {

    private Context mcontext;
    private BaseActivity activity;
    private int privacy_layout;
    private Button privacy_agree;
    private Button privacy_disagree;
    private ScrollView scrollView;
    private WebView webView;
    private Boolean isError = false;
    public PrivacyDialog(Context context, int privacy_layout) {
        super(context, R.style.PrivacyDialogStyle);
        mcontext = context;
        this.privacy_layout = privacy_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context must be a BaseActivity; it supplies the loading dialog and the network
        // check.
        activity = (BaseActivity) mcontext;
        this.setCancelable(true);
        this.setContentView(privacy_layout);
        TextView view = this.findViewById(R.id.privacy_content_pop);
        if (view == null) {
            Log.d("kcq","textview null");
        } else {
            Log.d("kcq","textview not null");
        }
        // The notice is the first string followed by the second, appended as one text.
        view.setText(R.string.privacy_content1_new);
        view.append(mcontext.getString(R.string.privacy_content2_new));

        //开启滚动条,如果需要的话
        view.setMovementMethod(ScrollingMovementMethod.getInstance());

        privacy_agree = this.findViewById(R.id.privacy_agree);
        privacy_disagree = this.findViewById(R.id.privacy_disagree);
        scrollView = findViewById(R.id.dialog_privacy_local);
        webView = findViewById(R.id.dialog_privacy_webview);
        WebSettings  webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // With a network, pages load normally; offline, cached copies are preferred.
        if (CommonUtil.INSTANCE.isNetworkAvailable(activity)) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.getSettings().setAppCacheEnabled(true);
        privacy_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveshareddata(true);
                PrivacyDialog.this.dismiss();
            }
        });


        privacy_disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides saving false and dismissing, the hosting activity is closed.
                Activity cur_activity = (Activity)mcontext;
                saveshareddata(false);
                PrivacyDialog.this.dismiss();
                cur_activity.finish();
            }
        });


        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished also fires after a main-frame error. The flag keeps a failed page
                // from replacing the local text, and resetting it lets the next load start clear.
                if(!isError) {
                    webView.setVisibility(View.VISIBLE);
                    privacy_agree.setEnabled(true);
                    privacy_disagree.setEnabled(true);
                    activity.dismissLoadingDialog();
                }
                isError = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // When the page itself fails, the local text is shown and both buttons are enabled.
                if (request.isForMainFrame()) {
                    showNormalContent();
                    isError = true;
                }
            }
        };

        // Buttons stay disabled until either a page finishes or the local text is shown; both
        // paths enable them and dismiss this loading dialog.
        activity.showLoading("正在加载",false,false);
        privacy_agree.setEnabled(false);
        privacy_disagree.setEnabled(false);
        webView.setWebViewClient(webViewClient);
        // SUCCUSS means the page address is already known. In any other state the result arrives
        // through the listeners after getPrivacyH5 runs.
        switch (PrivacyNetworkRequest.INSTANCE.getNetWorkState()) {
            case SUCCUSS:{
                webView.loadUrl(PrivacyNetworkRequest.INSTANCE.getIndex());
                break;
            }
            default: {
                PrivacyNetworkRequest.INSTANCE.setHttpListener(() -> {
                    webView.loadUrl(PrivacyNetworkRequest.INSTANCE.getIndex());
                    return null;
                });
                PrivacyNetworkRequest.INSTANCE.setHttpErrorListener(()->{
                    loadLoaclH5();
                    return null;
                });
                PrivacyNetworkRequest.INSTANCE.getPrivacyH5(1);
                break;
            }
        }
    }

    /**
     * Swaps the web view for the local scrolling text and unlocks the dialog.
     */
    void showNormalContent() {
        scrollView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        privacy_agree.setEnabled(true);
        privacy_disagree.setEnabled(true);
        activity.dismissLoadingDialog();
    }

    /**
     * The stored URL is read under the key from R.string.privacy_index_h5, with "" as the default.
     * A load of that URL goes through the same WebViewClient, so its failure also ends in the
     * local text.
     */
    void loadLoaclH5() {
        String url = Util.loadsharedstring(ResourceUtil.INSTANCE.getString(R.string.privacy_index_h5),NRtcApplication.global,"");
        if(!url.equals("")) {
            webView.loadUrl(url);
        } else {
            showNormalContent();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the whole process with System.exit(0); the super call below is reached only
        // for other keys.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void saveshareddata(boolean isAgree) {
        SharedPreferences sharedPreferences = mcontext.getSharedPreferences("data", Context.MODE_PRIVATE);
        //存入数据
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("privacy", isAgree);
        // apply writes to disk asynchronously, so the call returns before the value is persisted.
        editor.apply();
    }
}
