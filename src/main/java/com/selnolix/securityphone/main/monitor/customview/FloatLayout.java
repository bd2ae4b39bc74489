/*
 * A floating preview panel that grows out of a source view, hides itself after five seconds and
 * reacts to touch. startAnimation must run first: it records the resting left edge orgX and the
 * picture path, fades the target in, then scales and slides this view into place and starts the
 * timer. Touch drags the panel sideways. A release within 100 ms opens PhotoDetailActivity with
 * the path, a last drag step over 10 px hides the panel, and anything else snaps it back. dismiss
 * hides the panel, stops the timer and restores orgX.
 */
package com.selnolix.securityphone.main.monitor.customview;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.selnolix.securityphone.main.monitor.photoDetail.PhotoDetailActivity;

public class FloatLayout extends LinearLayout {
    private static final String TAG = "FloatView";
    public static final String PHOTO_PATH = "photoPath";
    /**
     * Time of the last ACTION_DOWN, used on release to tell a tap (under 100 ms) from a longer
     * press.
     */
    private long downTime;
    /**
     * Touch x at ACTION_DOWN in view-local coordinates; each move measures its shift from here.
     */
    private int moveX;
    /**
     * Left edge captured in startAnimation; dismiss and short releases lay the view out again at
     * this x.
     */
    private int orgX;
    private int offsetX = 0;//偏移量
    /**
     * Path sent to PhotoDetailActivity under PHOTO_PATH when the panel is tapped.
     */
    private String picPath;
    private int screenW;
    private int screenH;

    public FloatLayout(Context context) {
        super(context);
    }

    public FloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FloatLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Five-second auto-hide whose ticks only log. show and the end of the entry animation start
     * it, and dismiss cancels it.
     */
    private CountDownTimer timer = new CountDownTimer(5000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            Log.d(TAG, "onTick: ");
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "onFinish: ");
            dismiss();
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moveX = x;
                offsetX = 0;
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // ev.getX() is relative to the view, and the view itself moves after
                // offsetLeftAndRight, so each move shifts by the step since the previous event.
                // For example, a press at 40 followed by the finger at 52 moves the view 12 px,
                // and offsetX at release holds only the last step.
                offsetX = x - moveX;
                offsetLeftAndRight(offsetX);
                break;
            case MotionEvent.ACTION_UP:
                // A release within 100 ms of the press counts as a tap: hide the panel and open
                // the detail screen for picPath. The drag check below still runs afterwards.
                if (System.currentTimeMillis() - downTime < 100) {
                    Log.d(TAG, "onTouchEvent: click");
                    dismiss();
                    Intent intent = new Intent(getContext(), PhotoDetailActivity.class);
                    intent.putExtra(PHOTO_PATH, picPath);
                    getContext().startActivity(intent);
                }
                // A last step over 10 px hides the panel; otherwise it is laid out again at orgX.
                if (Math.abs(offsetX)>10) {
                    dismiss();
                } else {
                    layout(orgX, getTop(), orgX + getWidth(), getTop() + getHeight());
                }
                break;
        }
        // Consuming every event keeps MOVE and UP coming to this view after DOWN.
        return true;
    }

    /**
     * Shows the panel directly, without the entry animation, and starts the five-second auto-hide.
     */
    public void show(String path) {
        setVisibility(VISIBLE);
        //设置定时消失
        timer.start();
    }

    /**
     * Besides hiding, this cancels the pending auto-hide and moves the view back to orgX, so a
     * dragged panel reappears in place.
     */
    public void dismiss() {
        setVisibility(INVISIBLE);
        timer.cancel();
        layout(orgX, getTop(), orgX + getWidth(), getTop() + getHeight());
    }

    /**
     * Any visibility other than INVISIBLE, GONE included, reports as showing.
     */
    public boolean isShowing() {
        return getVisibility() != INVISIBLE;
    }

    /**
     * Needs a laid-out view, since it reads getWidth, getLeft and getTop. remoteW is the source
     * width and startX/startY the source position in parent coordinates. For example, remoteW 200
     * with this view 400 wide gives scale 0.5, so the panel grows from half size while sliding
     * from (startX, startY) to its own left/top.
     */
    public void startAnimation(View target, int remoteW, int startX, int startY, String picPath) {
        orgX = getLeft();
        this.picPath = picPath;
        float scale = (float) remoteW / getWidth();
        Log.d(TAG, "startAmimation:" + scale + "remoteW:" + remoteW + "selfW:" + getWidth());
        // The 20 ms fade runs on target, not on this view; only when it ends does this view start
        // the scale-and-slide set.
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        aa.setDuration(20);

        ScaleAnimation sa = new ScaleAnimation(scale, 1, scale, 1);
        sa.setDuration(300);
        TranslateAnimation ta = new TranslateAnimation(startX - getLeft(), 0, startY - getTop(), 0);
        ta.setDuration(300);
        // True shares one interpolator between the scale and the slide, which run together over
        // 300 ms.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(sa);
        set.addAnimation(ta);
        target.startAnimation(aa);
        aa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startAnimation(set);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The view becomes visible only when this set starts, and the auto-hide timer starts only
        // when it ends.
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //animation start
                setVisibility(View.VISIBLE);
                Log.d(TAG, "onAnimationStart:" + System.currentTimeMillis());
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "onAnimationEnd: " + System.currentTimeMillis());
                //animation end
                timer.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
