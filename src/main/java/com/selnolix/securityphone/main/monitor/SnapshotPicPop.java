/*
 * Shows a snapshot image loaded from a file path in a popup. show places it at a screen corner
 * chosen by orientation and starts a 20 s timer that dismisses it. Touches drive two things at
 * once. The touch listener slides the popup sideways and dismisses it on release after a large
 * enough last step. The GestureDetector opens PhotoDetailActivity with the path on a single tap.
 */
package com.selnolix.securityphone.main.monitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.selnolix.securityphone.R;
import com.selnolix.securityphone.main.monitor.photoDetail.PhotoDetailActivity;
import com.selnolix.securityphone.utils.ResourceUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SnapshotPicPop extends PopupWindow implements GestureDetector.OnGestureListener {

    private static final String TAG = "SnapshotPicPop";
    /**
     * Intent extra key under which the snapshot path is passed to PhotoDetailActivity.
     */
    public static final String PHOTO_PATH = "photoPath";

    private Context context;

    private String picPath;
    private ImageView ivPic;

    private int screenHeight;
    private int screenWidth;

    private GestureDetector gestureDetector;

    /**
     * Counts down 20000 ms in 1000 ms ticks; the ticks do nothing and only the finish dismisses
     * the popup. Each show starts it.
     */
    private CountDownTimer timer = new CountDownTimer(20000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            SnapshotPicPop.this.dismiss();
        }
    };

    /**
     * Throws FileNotFoundException when the path cannot be opened, before the content view is
     * installed.
     */
    public SnapshotPicPop(Context context, String picPath) throws FileNotFoundException {
        super(context);
        Log.d(TAG, "SnapshotPicPop: ");
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_picture, null, false);
        FileInputStream fileInputStream = new FileInputStream(picPath);
        Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
        try {
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ivPic = contentView.findViewById(R.id.iv_pic);

        ivPic.setImageBitmap(bitmap);
        setContentView(contentView);
        this.picPath = picPath;
        this.context = context;
        DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        // Lets update place the popup partly off screen while it is dragged.
        setClippingEnabled(false);
        gestureDetector = new GestureDetector(context, this);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Drag horizontally; a drag wider than 20px dismisses, otherwise snap back.
        contentView.setOnTouchListener(new View.OnTouchListener() {

            int offsetX;
            int offsetY;
            int orgX;
            int orgY;
            int moveX;
            int moveY;

            int[] location = new int[2];

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector first, so a tap still reaches onSingleTapUp
                // even though this listener consumes the event.
                gestureDetector.onTouchEvent(event);
                ViewGroup parent = (ViewGroup) v.getParent();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "onTouch: ACTION_DOWN");
                        contentView.getLocationOnScreen(location);
                        orgX = location[0];
                        orgY = location[1];
                        offsetX = 0;

                        moveX = (int) event.getRawX();
                        moveY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d(TAG, "onTouch: ACTION_UP");
                        // offsetX holds only the step of the last move event, not the total since
                        // the press, because moveX is reset after each move; a press with no move
                        // keeps it at 0, and the popup returns to where it started.
                        if (Math.abs(offsetX) > 20) {
                            dismiss();
                        } else {
                            // A width and height of -1 keep the popup's current size.
                            SnapshotPicPop.this.update(orgX, orgY, -1, -1);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.d(TAG, "onTouch ACTION_MOVE offsetX:" + offsetX + "offsetY:" + offsetY);
                        offsetX = (int) event.getRawX() - moveX;
                        offsetY = (int) event.getRawY() - moveY;
                        contentView.getLocationOnScreen(location);
                        // The new x is the popup's current screen x plus this step, while y stays
                        // at the press position, so the popup moves only sideways.
                        SnapshotPicPop.this.update(location[0] + offsetX, orgY, -1, -1,true);

                        moveX = (int) event.getRawX();
                        moveY = (int) event.getRawY();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Measures the content at its natural size first, so its width and height are known before
     * placing it. Portrait puts it at the right edge, with its top at half its own height plus the
     * margin; landscape puts it at the bottom-left corner. Example in portrait: a 1080 px screen,
     * 300 px content and a margin of m give x = 780 - m.
     */
    public void show(View parent, boolean isLandscape) {
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int margin = ResourceUtil.INSTANCE.dp2px(9);
        int x = 0;
        int y = 0;

        if (!isLandscape) {
            x = screenWidth - getContentView().getMeasuredWidth() - margin;
            y = getContentView().getMeasuredHeight() / 2 + margin;
        } else {
            x = margin;
            y = screenHeight - getContentView().getMeasuredHeight() - margin;
        }
        super.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, x, y);
        Log.d(TAG, "showAtLocation isLand:" + isLandscape + " x:" + getContentView().getX() + " y:" + getContentView().getY());
        timer.start();
    }

    /**
     * The touch listener ignores the detector's return values, so returning false here does not
     * stop later taps from being detected.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        Log.d(TAG, "onDown: ");
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Starts the detail screen from the context passed to the constructor, with the snapshot path
     * as the PHOTO_PATH extra; the popup itself stays open.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d(TAG, "onSingleTapUp: ");
        Intent intent = new Intent(context, PhotoDetailActivity.class);
        intent.putExtra(PHOTO_PATH, picPath);
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d(TAG, "onFling velocityX:" + velocityX);
        return false;
    }
}
