package com.netease.nrtc.sdk;

import android.content.Context;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * Creates the engine; the app casts what it gets to {@link NRtcEx}, where the engine lives.
 */
public abstract class NRtc {
    /**
     * The app key, log folder and config are taken as given: there is no server to sign in to.
     */
    public static NRtc create(Context context, String appKey, String logDir, EngineConfig config,
                              NRtcCallback callback) {
        return new NRtcEx(context, callback);
    }
}
