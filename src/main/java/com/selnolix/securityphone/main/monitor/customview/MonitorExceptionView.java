/*
 * An error panel for the monitor screen, inflated from view_exception, showing a message, an
 * optional text of possible causes and a refresh button. setTvException hides the causes text and
 * setOtherTvException shows it; both replace the message. hideButton toggles the button.
 */
package com.selnolix.securityphone.main.monitor.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnolix.securityphone.R;

public class MonitorExceptionView extends LinearLayout {
    private TextView tvException, tvProblems;
    private Button btnRefresh;

    public MonitorExceptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_exception, this);
        btnRefresh = findViewById(R.id.btn_refresh);
        tvException = findViewById(R.id.tv_monitor_exception);
        tvProblems = findViewById(R.id.tv_no_video_problems);
    }

    /**
     * True removes the button from layout (GONE); false shows it again.
     */
    public void hideButton(boolean shouldHide) {
        if (shouldHide) {
            btnRefresh.setVisibility(GONE);
        } else {
            btnRefresh.setVisibility(VISIBLE);
        }
    }

    public void setTvException(String message) {
        tvProblems.setVisibility(GONE);
        tvException.setText(message);
    }

    public void setOtherTvException(String message) {
        tvProblems.setVisibility(VISIBLE);
        tvException.setText(message);
    }
}
