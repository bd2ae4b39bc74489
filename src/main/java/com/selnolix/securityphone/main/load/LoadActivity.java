package com.selnolix.securityphone.main.load;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selnolix.securityphone.R;
import com.selnolix.securityphone.base.BaseActivity;
import com.selnolix.securityphone.main.MainActivity;

/**
 * Splash screen. It opens MainActivity 2000 ms after onCreate, or after it last resumed from a pause.
 */
public class LoadActivity extends BaseActivity {
    private static final String TAG = "kcqLoadActivity";
    private static final int START_NEXT_ACTIVITY = 1;

    Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_NEXT_ACTIVITY:
                    startActivity(new Intent(LoadActivity.this, MainActivity.class));
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);

        mHandle.sendEmptyMessageDelayed(START_NEXT_ACTIVITY, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A jump that onPause cancelled is scheduled again; the first resume finds onCreate's.
        if (!mHandle.hasMessages(START_NEXT_ACTIVITY)) {
            mHandle.sendEmptyMessageDelayed(START_NEXT_ACTIVITY, 2000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        // This cancels the pending jump as soon as the screen is paused; onResume schedules it
        // again, and onStop also finishes this activity.
        mHandle.removeMessages(START_NEXT_ACTIVITY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop:");
        mHandle.removeCallbacksAndMessages(null);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
    }


}
