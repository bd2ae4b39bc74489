/*
 * Stand-in for the Umeng analytics SDK's UMConfigure (com.umeng.commonsdk), which no registry
 * serves. Nothing is sent anywhere: init only logs (when logging is on), and MobclickAgent records
 * the events in memory.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static final String TAG = "UMConfigure";

    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /** Whether the analytics stand-ins log what they record. */
    public static boolean isLogEnabled() {
        return logEnabled;
    }

    /** An in-memory record needs no key, channel or push secret: they are only logged. */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        if (logEnabled) {
            Log.d(TAG, "init appKey=" + appKey + " channel=" + channel + " deviceType=" + deviceType);
        }
    }
}
