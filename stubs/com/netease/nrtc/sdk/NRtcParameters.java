package com.netease.nrtc.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * A bundle of engine parameters, applied with NRtcEx.setParameters. Of the keys only
 * KEY_AUDIO_EXTERNAL_CAPTURE changes what the stand-in engine does.
 */
public class NRtcParameters {
    public static final String KEY_SESSION_MULTI_MODE = "session.multi_mode";
    public static final String KEY_SESSION_MULTI_MODE_USER_ROLE = "session.multi_mode.user_role";
    public static final String KEY_VIDEO_ROTATE_IN_RENDING = "video.rotate_in_rendering";
    public static final String KEY_VIDEO_FPS_REPORTED = "video.fps_reported";
    public static final String KEY_VIDEO_QUALITY = "video.quality";
    public static final String KEY_AUDIO_ADJUST_CAPTURED_SIGNAL_VOLUME = "audio.captured_volume";
    public static final String KEY_AUDIO_ADJUST_PLAYBACK_SIGNAL_VOLUME = "audio.playback_volume";
    public static final String KEY_AUDIO_EXTERNAL_CAPTURE = "audio.external_capture";
    public static final String KEY_AUDIO_PROCESS_DUMP_FLAG_DEBUG = "audio.process_dump";

    final Map<String, Object> values = new HashMap<>();

    public void setBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void setInteger(String key, int value) {
        values.put(key, value);
    }
}
