/*
 * LinearLayout that inflates view_float into itself and keeps the screen size in pixels.
 */
package com.selnolix.securityphone.main.monitor;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.selnolix.securityphone.R;

public class FloatViewDD extends LinearLayout {


    private static final String TAG = "kcqFloatView";
    private int screenW;
    private int screenH;
    private WindowManager windowManager;
    private int moveX;
    private int moveY;

    /**
     * Calls the superclass directly, so this path inflates no layout and leaves the screen size at
     * 0.
     */
    public FloatViewDD(Context context) {
        super(context, null);
    }

    public FloatViewDD(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_float, this);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;
    }

    /**
     * 用来获取Activity中created的WindowManager的对象
     */
    public void getWindowManager(Activity activity) {

        // Replaces the size taken from display metrics with the size of the activity's default
        // display.
        windowManager = activity.getWindowManager();
        screenW = windowManager.getDefaultDisplay().getWidth();
        screenH = windowManager.getDefaultDisplay().getHeight();
    }

}
