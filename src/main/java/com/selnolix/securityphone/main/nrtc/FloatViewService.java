/*
 * A bound service that keeps a small draggable overlay button above other apps. onCreate inflates
 * monitor_reminde and prepares window parameters that place it at the right edge, 550 px from the
 * top. The binder's showFloatView adds it to the WindowManager only when overlay permission is
 * held and it is not attached; hideFloatView or onDestroy removes it. Dragging shrinks the button
 * to a circle and moves the window; on release it snaps to the nearer side, swaps icon and
 * background, and widens again. A tap opens MainActivity.
 */
package com.selnolix.securityphone.main.nrtc;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.selnolix.securityphone.R;
import com.selnolix.securityphone.main.MainActivity;
import com.selnolix.securityphone.utils.ResourceUtil;
import com.selnolix.securityphone.utils.Util;
import com.selnolix.securityphone.widget.TextImageView;

public class FloatViewService extends Service implements ValueAnimator.AnimatorUpdateListener,Animator.AnimatorListener {
    private static final String TAG = "FloatViewService";
    /**
     * Root of the overlay window; it is added to and removed from windowManager and moved through
     * layoutParams.
     */
    View floatView;
    private TextImageView viewFloat;
    /**
     * Window geometry shared by the touch handler, toStretch/toShrink and onAnimationUpdate;
     * changes take effect only after updateViewLayout.
     */
    WindowManager.LayoutParams layoutParams;
    WindowManager windowManager;
    private ValueAnimator animator;
    private FloatViewBinder floatViewBinder;
    /**
     * Value sent under FLAG_BUNDLE_SERVICE in the intent that opens MainActivity from the overlay.
     */
    public static final int FLAG_SERVICE = 1;
    public static final String FLAG_BUNDLE_SERVICE = "FLAG_SERVICE";
    /**
     * Set on each ACTION_DOWN and cleared on the first move, so a drag shrinks the button only
     * once.
     */
    private boolean animStart;
    private int screenW,screenH;

    @Override
    public void onCreate() {
        super.onCreate();
        // Screen size is read once here and used for the right-edge position and the snap
        // midpoint.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenW = displayMetrics.widthPixels;
        screenH = displayMetrics.heightPixels;
        //获取ws
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        //获取布局
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            floatView = layoutInflater.inflate(R.layout.monitor_reminde, null);
        }

        //设置窗口参数

        layoutParams = new WindowManager.LayoutParams();
        //设置窗口不能获取焦点
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        //设置窗口的类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, app overlays must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE serves older
            // releases.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            //安卓8.0以下使用TYPE_PHONE
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        //设置窗口的像素格式
        layoutParams.format = PixelFormat.RGBA_8888;
        //设置窗口的大小
        layoutParams.width = ResourceUtil.INSTANCE.dp2px(80);
        layoutParams.height = ResourceUtil.INSTANCE.dp2px(32);
        //设置窗口的重心在左上角
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        //设置窗口的位置
        layoutParams.y = 550;
        // Left edge for the right side is the screen width minus 80 dp. For example, 1080 px wide
        // at 3x density gives 1080 - 240 = 840.
        layoutParams.x = screenW-ResourceUtil.INSTANCE.dp2px(80);
        //设置点击监听，跳转主界面
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: ");
                Intent intent = new Intent(FloatViewService.this,MainActivity.class);
                // NEW_TASK is required because the activity is started from a Service context
                // rather than an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(FLAG_BUNDLE_SERVICE,FLAG_SERVICE);
                startActivity(intent);
            }
        });
        viewFloat = floatView.findViewById(R.id.view_float);
        //触摸移动handle
        floatView.setOnTouchListener(new View.OnTouchListener() {

            // Last raw screen position seen; each move adds the difference to the window position
            // and then stores the new position.
            int x = 0;
            int y = 0;
            int moveX = 0;
            int moveY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animStart = true;
                        x = (int)motionEvent.getRawX();
                        y = (int)motionEvent.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.d(TAG, "onTouch: MOVE");
                        if (animStart) {
                            toShrink();
                            animStart = false;
                        }
                        int nowX = (int)motionEvent.getRawX();
                        int nowY = (int)motionEvent.getRawY();
                        // Raw coordinates are used because the view moves with the window, so
                        // view-local ones would shift under the finger. For example, a finger
                        // going from 300 to 320 moves the window 20 px right.
                        moveX = (int)(motionEvent.getRawX()-x);
                        moveY = (int)(motionEvent.getRawY()-y);
                        layoutParams.x += moveX;
                        layoutParams.y += moveY;
                        x = nowX;
                        y = nowY;
                        windowManager.updateViewLayout(floatView, layoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("float", "onTouch action_up");
                        // Snaps to the nearer edge by comparing x with half the free width. For
                        // example, with 840 free, x below 420 goes to 0 with the icon as the end
                        // drawable; otherwise x becomes 840 with the icon as the start drawable.
                        if(layoutParams.x < (screenW-ResourceUtil.INSTANCE.dp2px(80))/2) {
                            layoutParams.x = 0;
                            viewFloat.setStartDrawable(-1);
                            viewFloat.setEndDrawable(R.drawable.ic_floatview);
                            viewFloat.setBackgroundResource(R.drawable.bg_floatview_left);
                        } else{
                            layoutParams.x = screenW-ResourceUtil.INSTANCE.dp2px(80);
                            viewFloat.setEndDrawable(-1);
                            viewFloat.setStartDrawable(R.drawable.ic_floatview);
                            viewFloat.setBackgroundResource(R.drawable.bg_floatview_right);
                        }
                        // toStretch only changes width and padding; the updateViewLayout call
                        // below applies the new x and width together.
                        toStretch();
                        windowManager.updateViewLayout(floatView,layoutParams);
                        break;
                }
                // Returning false lets the view's own touch handling still run, so a tap reaches
                // the click listener.
                return false;
            }
        });
        Log.d("float", "onServiceCreate");
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // When a width animation starts, the root switches to the circular background.
        floatView.setBackgroundResource(R.drawable.bg_floatview_circle);
    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each animation step writes the animated value as the window width and applies it at
        // once; the animator must yield Integer values for this cast.
        layoutParams.width = (int)animation.getAnimatedValue();
        windowManager.updateViewLayout(floatView,layoutParams);
    }

    /**
     * Restores the labelled button with 6 dp side padding, the monitoring text and an 86 dp window
     * width; the caller applies the width with updateViewLayout.
     */
    public void toStretch(){
        viewFloat.setPadding(Util.dip2px(this,6),
                viewFloat.getPaddingTop(),
                Util.dip2px(this,6),
                viewFloat.getPaddingBottom());
        viewFloat.setText(R.string.text_monitoring);
        layoutParams.width = Util.dip2px(this,86);
    }

    /**
     * Collapses to an icon-only circle with 3 dp side padding, empty text and a width equal to the
     * current height, so the window becomes square. Like toStretch, it leaves applying the width
     * to the caller.
     */
    public void toShrink(){
        viewFloat.setPadding(Util.dip2px(this,3),
                viewFloat.getPaddingTop(),
                Util.dip2px(this,3),
                viewFloat.getPaddingBottom());
        viewFloat.setBackgroundResource(R.drawable.bg_floatview_circle);
        viewFloat.setText(R.string.nulltext);
        this.layoutParams.width = floatView.getHeight();
    }



    private void showFloatView() {
        // Overlay permission exists only from API 23; below that the window is added without a
        // check. The parent test stops a second addView of an already attached view, which
        // WindowManager rejects.
        if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this)) {
            if (floatView != null && floatView.getParent() == null) {
                //添加到屏幕最上层
                windowManager.addView(floatView, layoutParams);
            }
        }
    }

    private void hideFloatView() {
        // Removing only an attached view lets repeated hides pass quietly; any running width
        // animation is cancelled too.
        if (floatView != null && floatView.getParent() != null) {
            windowManager.removeView(floatView);
        }
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Binder handed to bound clients; its two methods call straight into the service, so callers
     * in the same process control the overlay.
     */
    class FloatViewBinder extends Binder {
        public void showFloatView(){
            FloatViewService.this.showFloatView();
        }

        public void hideFloatView(){
            FloatViewService.this.hideFloatView();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // One binder is created on the first bind and reused for later binds.
        if (floatViewBinder == null)
        floatViewBinder = new FloatViewBinder();
        return floatViewBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay so it does not outlive the service.
        hideFloatView();
    }

}
