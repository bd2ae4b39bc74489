/*
 * A photo viewer opened from FloatLayout. onCreate reads a file path from the PHOTO_PATH extra,
 * decodes the file into a Bitmap and shows it in a PhotoView with its gestures enabled. The window
 * goes full screen in landscape and keeps the status bar in portrait, both at creation and
 * whenever onConfigurationChanged is delivered, where the image view is also laid out and redrawn.
 * Tapping the title bar closes the screen.
 */
package com.selnolix.securityphone.main.monitor.photoDetail;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.itheima.library.PhotoView;
import com.selnolix.securityphone.R;
import com.selnolix.securityphone.base.BaseActivity;
import com.selnolix.securityphone.main.monitor.customview.FloatLayout;
import com.selnolix.securityphone.utils.StatusBarUtil;
import com.selnolix.securityphone.widget.TitleBar;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class PhotoDetailActivity extends BaseActivity{
    private PhotoView ivShow;
    private TitleBar titleBar;
    private Bitmap bitmap;

    private static final String TAG = "PhotoDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);
        // Chooses the window mode from the orientation at launch; onConfigurationChanged applies
        // the same rule later.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        StatusBarUtil.setTranslucentStatus(this);
        String path = getIntent().getStringExtra(FloatLayout.PHOTO_PATH);
        // If the file cannot be opened, the stream stays null, the trace is printed and decoding
        // still proceeds.
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The stream is closed right after decoding, since the Bitmap holds the pixels from here
        // on.
        bitmap = BitmapFactory.decodeStream(inputStream);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ivShow = findViewById(R.id.iv_showing);
        titleBar = findViewById(R.id.bar_title);
        ivShow.setImageBitmap(bitmap);
        ivShow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivShow.enable();
        ivShow.setAdjustViewBounds(true);
        // TitleBar takes a Kotlin Function0, so the Java callback finishes the activity and then
        // returns a Unit value, null here.
        titleBar.setOnClickListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                finish();
                return null;
            }
        });
    }

    /**
     * Toggling GONE then VISIBLE makes the image view request a new layout for the new window
     * size; nothing happens if no bitmap was decoded.
     */
    private void resetBitmap() {
        if (bitmap!=null) {
            ivShow.setVisibility(View.GONE);
            ivShow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The window mode follows the new orientation, then the view is relaid out. performClick runs
     * the view's click handling and postInvalidate queues a redraw so the image fits the new size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            resetBitmap();
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            resetBitmap();
        }
        ivShow.performClick();
        ivShow.postInvalidate();
    }

}
