/*
 * A loading overlay that inflates loading_dialog into itself and spins the ic_loading image
 * endlessly while shown. It intercepts every touch, so its children never receive input. show sets
 * the drawable and starts the spin; dismiss collapses the view and stops it.
 */
package com.selnolix.securityphone.main.monitor.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnolix.securityphone.R;

public class LoadingView extends LinearLayout {
    private TextView tvMsg;
    private ImageView icLoading;

    /**
     * One full turn about the image's centre; the constructor makes it linear at one second per
     * turn and repeats it without end.
     */
    private Animation animation = new RotateAnimation(0f,
            360,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
    );

    public LoadingView(Context context, AttributeSet attrs) {

        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.loading_dialog,this);
        icLoading = findViewById(R.id.ic_loading);
        tvMsg = findViewById(R.id.tv_message_1);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Returning true routes every touch to this layout instead of its children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Sets the spinner drawable each time before starting the endless rotation.
     */
    public void show(){
        setVisibility(VISIBLE);
        icLoading.setBackgroundResource(R.drawable.ic_loading);
        icLoading.startAnimation(animation);
    }

    public void dismiss(){
        // GONE, so isShowing reports false and the overlay takes no layout space.
        setVisibility(GONE);
        icLoading.clearAnimation();
    }

    public boolean isShowing(){
        return getVisibility() == VISIBLE;
    }
}
