package com.netease.nrtc.sdk;

import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * The engine's callbacks that the stand-in fires, always on the main looper.
 */
public interface NRtcCallback {
    void onJoinedChannel(long channelId, String channelName, String info, int elapsedMs);

    void onLeftChannel(SessionStats stats);

    void onUserJoined(long uid);

    void onUserLeft(long uid, RtcStats stats, int reason);

    void onFirstVideoFrameAvailable(long uid);

    void onFirstVideoFrameRendered(long uid);

    void onTakeSnapshotResult(long uid, boolean success, String path);

    void onAVRecordingStart(long uid, String path);

    void onAVRecordingCompletion(long uid, String path);

    void onSessionStats(SessionStats stats);

    void onError(int event, int code);
}
