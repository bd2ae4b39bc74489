/*
 * Sends named usage events to the Umeng analytics agent (MobclickAgent). A plain event carries
 * only its id. The duration and monitor-result helpers first pack their arguments into a
 * string-to-string map, then send it under a fixed event id from the constants. getTestDeviceInfo
 * instead reads a device id and MAC address through the same SDK's DeviceConfig. No state is kept
 * between calls.
 */
package com.selnolix.securityphone.utils;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 友盟数据统计
 */
public class UMEventStatistics {
    /**
     * Used only by the log line in eventBindByQrCode.
     */
    private static final String TAG = "UMEventStatistics";

    // 绑定模块
    public static final String EVENT_BIND_BY_QRCODE = "bind_by_qrcode";         //扫码绑定
    public static final String EVENT_BIND_BY_USERINFO = "bind_by_userinfo";     //服务器端绑定
    public static final String EVENT_BIND_BY_PICTURE = "bind_by_pic";           //图片绑定


    // 账号模块
    public static final String EVENT_CHANGE_PASSWARD = "change_passward";       //修改密码
    public static final String EVENT_UNBIND_TV = "unbind_tv";                   //解绑TV
    public static final String EVENT_UNBIND_USER = "unbind_user";               //解绑用户
    public static final String EVENT_LOGOUT = "logout";                         //退出登录
    public static final String EVENT_USER_NICK_EDIT = "user_nick_edit";         //修改用户昵称


    // 监护模块
    public static final String EVENT_MONITOR_VOICE = "monitor_voice";           //监护语音播报
    /**
     * Not sent through event; eventMonitorDuration sends it with a "monitorDuration" attribute.
     */
    public static final String EVENT_MONITOR_DURATION = "monitor_duration";     //监护时长统计
    public static final String EVENT_MONITOR_COMMUNICATE = "monitor_communicate";                                       //消息回复
    /**
     * Sent by eventCommunicateDuration with a "communicateDuration" attribute rather than as a
     * bare id.
     */
    public static final String EVENT_MONITOR_COMMUNICATE_DURATION = "monitor_communicate_duration";     //消息播报
    public static final String EVENT_MONITOR_FULLSCREEN_CLICK = "monitor_fullscreen_click";             //全屏监护入口点击
    /**
     * This id and EVENT_MONITOR_FAIL are sent by eventMonitorSuccess and eventMonitorFail, each
     * with its own attribute map.
     */
    public static final String EVENT_MONITOR_SUCCESS = "monitor_success";       //监护成功
    public static final String EVENT_MONITOR_FAIL = "monitor_fail";             //监护失败
    public static final String EVENT_FORBID_MONITOR = "forbid_monitor";         //禁止监护
    public static final String EVENT_CHANGE_DEVICE = "monitor_change_device";   //切换device
    public static final String EVENT_MONITOR_SNAPSHOT = "monitor_snapshot";     //截屏录像
    public static final String EVENT_MONITOR_VIDEO_RECORD = "monitor_video_record";     //截屏录像
    public static final String EVENT_MONITOR_VIDEO_SIZE_CHANGED = "monitor_video_size_changed";     //监护大小流增加

    //发送事件
    public static void event(Context context, String eventId) {
        // The id is passed through as given with no attributes, so any string reaches the agent,
        // not only the constants above.
        MobclickAgent.onEvent(context, eventId);
    }

    //扫码绑定，仅打印日志
    public static void eventBindByQrCode(Context context) {
        // No event reaches the analytics agent here and context is unused; the call only writes a
        // debug log.
        Log.d(TAG, "eventBindByQrCode");
    }

    //发送通话时长信息的事件
    public static void eventCommunicateDuration(Context context, long time) {
        Map<String, String> values = new HashMap<>();
        // The attribute map holds only strings, so the duration goes as its decimal text, e.g.
        // 90000 becomes "90000"; the unit is whatever the caller passes.
        values.put("communicateDuration", String.valueOf(time));
        MobclickAgent.onEvent(context, EVENT_MONITOR_COMMUNICATE_DURATION, values);
    }

    //发送监护时间信息的事件
    public static void eventMonitorDuration(Context context, long time) {
        Map<String, String> values = new HashMap<>();
        // Same string conversion as the communicate duration, under the key "monitorDuration".
        values.put("monitorDuration", String.valueOf(time));
        MobclickAgent.onEvent(context, EVENT_MONITOR_DURATION, values);
    }

    //发送监护成功信息的事件
    public static void eventMonitorSuccess(Context context, String uid, String tvSn, String sdkType) {
        Map<String, String> values = new HashMap<>();
        // Null arguments are stored as-is, since HashMap accepts null values.
        values.put("uid", uid);
        values.put("tvSn", tvSn);
        values.put("sdkType", sdkType);
        MobclickAgent.onEvent(context, EVENT_MONITOR_SUCCESS, values);
    }

    //发送带监护失败信息的事件
    public static void eventMonitorFail(Context context, String uid, String tvSn, String time, String sdkType, String errorCode) {
        Map<String, String> values = new HashMap<>();
        values.put("uid", uid);
        values.put("tvSn", tvSn);
        // time arrives already as a string and is sent unchanged; the error code uses the key
        // "error_code", unlike the camel-case keys beside it.
        values.put("time", time);
        values.put("sdkType", sdkType);
        values.put("error_code", errorCode);
        MobclickAgent.onEvent(context, EVENT_MONITOR_FAIL, values);
    }

    /**
     * deviceId和mac地址
     */
    public static String[] getTestDeviceInfo(Context ctx) {
        // Both slots start null. Both stay null when ctx is null. If the first lookup succeeds and
        // the second throws, only slot 0 is filled. The exception is swallowed, so callers must
        // check each entry.
        String[] deviceInfo = new String[2];
        if (ctx != null) {
            try {
                deviceInfo[0] = DeviceConfig.getDeviceIdForGeneral(ctx);
                deviceInfo[1] = DeviceConfig.getMac(ctx);
            } catch (Exception e) {
            }
        }
        return deviceInfo;
    }

}
