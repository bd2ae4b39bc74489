/*
 * Gathers unrelated static helpers: text fitting, duration formatting, JSON round-trips for
 * audio-effect and video-subscription models, SharedPreferences access, background file copying,
 * input checks, overlay-permission and foreground checks, and PCM sample/byte conversion. Every
 * preference helper uses the same private file named "data", so saveLastTv and loadLastTvSn share
 * storage with the generic save and load methods. Each JSON converter writes an object holding a
 * "modes" array that its matching parser reads back. Parsers return an empty or partial list
 * rather than throwing. The non-final static key strings are the only shared fields.
 */
package com.selnolix.securityphone.utils;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.selnolix.securityphone.NRtcApplication;
import com.selnolix.securityphone.entity.model.AudioEffectModel;
import com.selnolix.securityphone.entity.model.SubscribeVideoModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    private static final String TAG = "Util";


    /**
     * Key under which saveLastTv stores and loadLastTvSn reads the last TV serial; the field is
     * not final, so reassigning it changes which entry both use.
     */
    public static String LAST_TV_SN = "lastTVSN";
    public static String IS_FIRST_COMCNT = "firstcomcnt";

    /**
     * copyFile calls this on its worker thread, not the UI thread, passing the destination path
     * after the copy finishes and the source is deleted.
     */
    public interface FileCallback {
        public void onCopyFinish(String newPath);
    }

    /**
     * Fits one line of text to the view's current width, in pixels. It sets maxTextSize and
     * measures the text with the view's own paint. If the text overflows, the size is scaled by
     * width/textWidth but kept at or above minTextSize. E.g. width 200, max 40, text measuring 400
     * gives ratio 0.5 and size 20. With min 24 the size is 24 and the text still overflows.
     */
    public static void resizeText(final TextView tv, final int maxTextSize, final int minTextSize) {
        TextPaint textPaint = tv.getPaint();
        final int targetWidth = tv.getWidth();
        // Without a laid-out width the ratio would be zero, so the size is left exactly as it was.
        if (targetWidth == 0) {
            return; // View hasn't been drawn yet
        }
        // start from the largest size
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        float textWidth = textPaint.measureText(tv.getText().toString());
        float ratio = (float) targetWidth / textWidth;
        if (ratio <= 1.0f) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    Math.max(minTextSize, maxTextSize * ratio));
        }
    }

    /**
     * Overwrites any existing file at the root of external storage; failures are only printed, and
     * the stream is closed either way.
     */
    public static void writeToSdcardFile(String filename, byte[] contents) {
        // The name is appended to the external storage root, so any subdirectory in it must
        // already exist; otherwise FileNotFoundException is printed and nothing is written.
        File file = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/" + filename);
        try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(file))) {
            fos.write(contents);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 不足一小时返回 mm:ss，否则返回 hh:mm:ss
    public static String msToTime(long ms) {
        // Milliseconds are truncated to whole seconds, so input under 1000 or negative gives
        // "00:00". E.g. 59999 gives "00:59". 3725000 gives 3725 s, which is 62 minutes, so the
        // hour branch returns "01:02:05".
        int ss = 1000;

        int second = (int) (ms / ss);
        if (second <= 0) {
            return "00:00";
        }

        int minute = second / 60;
        int hour;
        String strHour;
        String strMinute;
        String strSecond;

        if (minute < 60) {
            strMinute = unitFormat(minute);
            second = second % 60;
            strSecond = unitFormat(second);
            return strMinute + ":" + strSecond;
        } else {
            hour = minute / 60;
            // Durations of 100 hours or more are clamped so the hour field stays two digits.
            if (hour > 99) {
                return "99:59:59";
            }
            minute = minute % 60;
            // Leaves the seconds within the current minute, the same as second % 60.
            second = second - hour * 3600 - minute * 60;
            strHour = unitFormat(hour);
            strMinute = unitFormat(minute);
            strSecond = unitFormat(second);
        }
        return strHour + ":" + strMinute + ":" + strSecond;
    }

    /**
     * Zero-pads 0 to 9 to two digits; larger or negative values are returned as plain decimal
     * text.
     */
    private static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }

    /**
     * Reads the "modes" array written by convertAudioEffectModeToJson; each entry needs id,
     * filePath, loopback, volume and send. A missing or non-convertible field stops parsing at
     * that entry, and models parsed before it are kept. Null or empty input returns an empty list.
     */
    public static ArrayList<AudioEffectModel> parseAudioEffectModelFromJson(String json) {
        ArrayList<AudioEffectModel> audioEffectModelArrayList = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return audioEffectModelArrayList;
        }
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.getJSONArray("modes");
            for (int i = 0; i < array.length(); i++) {
                JSONObject tmp = array.getJSONObject(i);
                AudioEffectModel model = new AudioEffectModel(tmp.getInt("id"),
                        tmp.getString("filePath"),
                        tmp.getInt("loopback"),
                        tmp.getInt("volume"),
                        tmp.getBoolean("send"));
                audioEffectModelArrayList.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return audioEffectModelArrayList;
    }

    public static String convertAudioEffectModeToJson(ArrayList<AudioEffectModel> arrayList) {
        // Empty input yields null rather than an object with an empty array; the parser maps null
        // back to an empty list.
        if (arrayList == null || arrayList.isEmpty()) {
            return null;
        }
        JSONObject obj = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // 每一种模式是一个object,包含五个字段
            for (AudioEffectModel model : arrayList) {
                JSONObject effect = new JSONObject();
                effect.put("id", model.getId());
                effect.put("filePath", model.getFilePath());
                effect.put("loopback", model.getLoopback());
                effect.put("volume", model.getVolume());
                effect.put("send", model.isSend());
                array.put(effect);
            }
            obj.put("modes", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned even if a put threw, so on failure the text holds whatever was added before it.
        return obj.toString();
    }

    /**
     * True on API 21 and above.
     */
    public static boolean isCompatibleLOLLIPOP() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

    /*
        convert collection to json string
     */
    public static String convertSubscribeVideoModelToJsonStr(Collection<SubscribeVideoModel> modelSet) {
        // Follows the same null-for-empty rule and "modes" array as the audio-effect converter,
        // with uid and subscribed_type in each element.
        if (modelSet == null || modelSet.isEmpty()) {
            return null;
        }

        JSONObject obj = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // 每一种模式是一个object,包含两个字段
            for (SubscribeVideoModel model : modelSet) {
                JSONObject effect = new JSONObject();
                effect.put("uid", model.getUid());
                effect.put("subscribed_type", model.getSubscribedType());
                array.put(effect);
            }
            obj.put("modes", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Counterpart of convertSubscribeVideoModelToJsonStr; uid is read as a long and
     * subscribed_type as an int, with the same stop-at-first-error behaviour.
     */
    public static ArrayList<SubscribeVideoModel> parseSubscribeVideoModelFromJson(String json) {
        ArrayList<SubscribeVideoModel> arrayList = new ArrayList<SubscribeVideoModel>();
        if (TextUtils.isEmpty(json)) {
            return arrayList;
        }
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.getJSONArray("modes");
            for (int i = 0; i < array.length(); i++) {
                JSONObject tmp = array.getJSONObject(i);
                SubscribeVideoModel model = new SubscribeVideoModel(tmp.getLong("uid"),
                        tmp.getInt("subscribed_type"));
                arrayList.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Takes seconds, not milliseconds, and never wraps minutes into hours, e.g. 3725 gives
     * "62:05".
     */
    public static String getFormatMS(long seconds) {
        int minute = (int) (seconds / 60);
        int second = (int) (seconds % 60);
        return String.format("%02d:%02d", minute, second);
    }

    public static String getFormatTime() {
        Date date = new Date(System.currentTimeMillis());
        // Uses the default locale and time zone; a new formatter per call avoids sharing
        // SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH_mm_ss");
        return format.format(date);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds non-negative results to nearest, e.g. 10 dp at
        // density 2.75 gives 27.5 + 0.5, which becomes 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static void printDpiInfo() {
        // Needs the static NRtcApplication.global to be set; the values are only logged.
        DisplayMetrics dm = NRtcApplication.global.getResources().getDisplayMetrics();
        float[] dpiInfo = {dm.densityDpi, dm.density, dm.scaledDensity};
        Log.d(TAG, "printDpiInfo-densityDpi:" + dpiInfo[0]
                + ",density:" + dpiInfo[1]
                + ",sp:" + dpiInfo[2]);
    }

    /**
     * apply updates the in-memory preferences at once and writes the file asynchronously, so a
     * following load sees the new value.
     */
    public static void saveshareddata(String key, boolean value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void saveshareddata(String key, String value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static boolean loadsharedboolean(String key, Context context, boolean defValue) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // defValue is returned when the key is absent; a value stored under the same key with
        // another type makes getBoolean throw ClassCastException.
        return sp.getBoolean(key, defValue);
    }

    public static String loadsharedstring(String key, Context context, String defValue) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    public static void saveLastTv(String tvSn, Context context) {
        Log.d(TAG, "saveLastTv:" + tvSn);
        SharedPreferences.Editor editor = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putString(LAST_TV_SN, tvSn);
        editor.apply();
    }

    public static String loadLastTvSn(Context context) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Null until saveLastTv has stored a serial.
        return sp.getString(LAST_TV_SN, null);
    }

    /*
     * 在子线程中复制单个文件，复制完成后删除原文件并回调
     * @param oldPath  原文件路径
     * @param newPath  复制后路径
     */
    public static void copyFile(final String oldPath, final String newPath, final FileCallback fileCallback) {
        // Each call starts its own thread and returns at once, so concurrent copies have no
        // defined order and the caller cannot wait on the result except through the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int byteread = 0;
                    File oldfile = new File(oldPath);
                    // A missing source does nothing: no copy, no deletion, no callback.
                    if (oldfile.exists()) { //文件存在时
                        try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                             FileOutputStream fs = new FileOutputStream(newPath)) {
                            // Copies in 1 KB chunks; only the bytes read are written, so a short
                            // final chunk is not padded.
                            byte[] buffer = new byte[1024];
                            while ((byteread = inStream.read(buffer)) != -1) {
                                fs.write(buffer, 0, byteread);
                            }
                        }
                        // Runs after try-with-resources has closed both streams, so the source is
                        // deleted only after the whole copy. Any exception skips both deletion and
                        // callback and is only logged.
                        oldfile.delete();
                        fileCallback.onCopyFinish(newPath);
                        Log.d("kcq", "copyFile: 复制成功");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("AVRecord", "run exception:" + e.toString());
                }
            }
        }).start();

    }

    //判断特殊字符
    public static final String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";

    public static boolean existSpChar(String str) {
        // The pattern is compiled on every call. find returns true as soon as any single character
        // of str belongs to the class, which includes ASCII and full-width punctuation.
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.find();
    }

    //判断字母数字汉字
    public static boolean isLetterDigitOrChinese(String str) {
        // The whole string must be ASCII letters, digits or CJK ideographs in U+4E00 to U+9FA5; an
        // empty string returns false because + needs at least one character.
        return str.matches("^[a-z0-9A-Z\u4e00-\u9fa5]+$");
    }

    //检测普通rom的悬浮窗权限
    public static boolean commonROMPermissionCheck(Context context) {
        // Below API 23 the result stays true. On 23+ canDrawOverlays is called reflectively; if
        // reflection fails, the error is logged and true is still returned.
        Boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class clazz = Settings.class;
                Method canDrawOverlays = clazz.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (Boolean) canDrawOverlays.invoke(null, context);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return result;
    }

    //检测悬浮窗权限
    public static boolean checkFloatPermission(Context context) {
        Log.d(TAG, "checkFloatPermission currentVersion:" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //4.4 以下版本直接返回true
            return true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // API 19 to 22: the app-ops check is done by reflection. It reads the service name
            // from Context, fetches the service, calls checkOp(int, int, String) and grants only
            // on MODE_ALLOWED. A missing service or any reflective failure returns false.
            try {
                Class clazz = Context.class;
                Field field = clazz.getDeclaredField("APP_OPS_SERVICE");
                field.setAccessible(true);
                Object obj = field.get(clazz);
                if (!(obj instanceof String)) {
                    return false;
                }
                String serviceName = (String) obj;
                obj = clazz.getMethod("getSystemService", String.class).invoke(context, serviceName);
                if (obj == null) {
                    return false;
                }
                Class appOpsClass = obj.getClass();
                Class[] paramTypes = new Class[3];
                paramTypes[0] = Integer.TYPE;
                paramTypes[1] = Integer.TYPE;
                paramTypes[2] = String.class;
                Method method = appOpsClass.getMethod("checkOp", paramTypes);
                Object[] args = new Object[3];
                args[0] = 24; //AppOpsManager.OP_SYSTEM_ALERT_WINDOW
                // Outside a binder transaction this returns the app's own uid.
                args[1] = Binder.getCallingUid();
                args[2] = context.getPackageName();
                int mode = (int) method.invoke(obj, args);
                return mode == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                return false;
            }

        } else {
            // On API 26+ the result counts as granted if canDrawOverlays is true or the app-ops
            // mode is allowed or ignored; API 23 to 25 rely on canDrawOverlays alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (ops == null) {
                    return false;
                }
                int mode = ops.checkOpNoThrow("android:system_alert_window", android.os.Process.myUid(), context.getPackageName());
                //8.0手机开启/禁用允许应用在其他应用上层显示都返回MODE_DEFAULT,故加上canDrawOverlays判断
                return Settings.canDrawOverlays(context) || mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_IGNORED;
            } else {
                return Settings.canDrawOverlays(context);
            }
        }
    }

    //检测app是处在后台，以最后一个匹配的进程为准
    public static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        boolean isBackground = true;
        // Every process named after the package is checked and each overwrites the flag, so the
        // last match decides. With no match the result stays true. Only foreground (100) and
        // visible (200) count as foreground; cached and every other importance count as
        // background.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                /*
                BACKGROUND=400 EMPTY=500 FOREGROUND=100
                GONE=1000 PERCEPTIBLE=130 SERVICE=300 VISIBLE=200
                 */
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) {
                    Log.d(TAG, "isBackground:true IMPORTANCE_CACHED ");
                    isBackground = true;
                } else if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    Log.d(TAG, "isBackground:false IMPORTANCE_FOREGROUND");
                    isBackground = false;
                } else {
                    Log.d(TAG, "isBackground:true importance:" + appProcess.importance);
                    isBackground = true;
                }
            }
        }
        Log.d(TAG, "isBackground:true");
        return isBackground;
    }

    //获取androidId
    public static String getAndroidId(Context context) {
        String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d(TAG, "getAndroidId:" + androidId);
        return androidId;
    }

    /**
     * Big-endian, high byte first: 0x1234 becomes 0x12, 0x34.
     */
    public static byte[] short2byte(short[] s) {
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            b[i * 2] = (byte) ((s[i] >> 8) & 0xff);
            b[i * 2 + 1] = (byte) ((s[i] >> 0) & 0xff);
        }
        return b;
    }

    /**
     * Little-endian, low byte first: 0x1234 becomes 0x34, 0x12, the opposite order to short2byte.
     */
    public static byte[] shortArrayToByteArray(short[] data) {
        byte[] result = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            result[i * 2] = (byte) (data[i] & 0x00FF);
            result[(i * 2) + 1] = (byte) ((data[i] & 0xFF00) >> 8);
        }
        return result;
    }

    /**
     * Big-endian inverse of short2byte. An odd trailing byte becomes a final short of its own
     * value, unshifted: {0x12, 0x34, 0x56} gives {0x1234, 0x0056}.
     */
    public static short[] byte2short(byte[] data) {
        int len = (int) Math.ceil(data.length / 2f);
        short[] buffer = new short[len];
        for (int i = 0; i < len; i++) {
            short s = 0;
            s |= (data[2 * i] & 0xff);
            if ((2 * i + 1) < data.length) {
                s = (short) (s << 8);
                s |= (data[2 * i + 1] & 0xff);
            }
            buffer[i] = s;
        }
        return buffer;
    }

    public static String audioDeviceToName(int audioDevice) {
        // Codes 0 to 5 each map to a name; any other code falls back to the earpiece name, the
        // same as code 2.
        String name = "手机听筒";
        switch (audioDevice) {
            case 0:
                name = "手机扬声器";
                break;
            case 1:
                name = "有线耳机";
                break;
            case 2:
                name = "手机听筒";
                break;
            case 3:
                name = "蓝牙耳机";
                break;
            case 4:
                name = "有线外放";
                break;
            case 5:
                name = "蓝牙外放";
                break;
        }
        return name;
    }
}
