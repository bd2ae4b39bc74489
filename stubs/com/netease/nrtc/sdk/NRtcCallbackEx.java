/*
 * Widens NRtcCallback with further callbacks an implementing app must supply, three of them frame
 * filters that return a boolean.
 */
package com.netease.nrtc.sdk;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;

import java.util.Set;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * The rest of the callbacks that the app implements. The stand-in has no devices, capture,
 * publishing, audio files or network measures, so it fires none of these.
 */
public interface NRtcCallbackEx extends NRtcCallback {
    void onUserMuteAudio(long uid, boolean muted);

    void onUserMuteVideo(long uid, boolean muted);

    void onUserEnableVideo(long uid, boolean enabled);

    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation);

    void onVideoFpsReported(long uid, int fps);

    void onLiveEvent(int event);

    void onConnectionTypeChanged(int type);

    void onAudioDeviceChanged(int selected, Set<Integer> available, boolean refreshed);

    void onNetworkQuality(long uid, int quality, NetStats stats);

    void onReportSpeaker(int count, long[] uids, int[] volumes, int totalVolume);

    void onDeviceEvent(int event, String description);

    void onCallEstablished();

    void onPublishVideoResult(int result);

    void onUnpublishVideoResult(int result);

    void onSubscribeVideoResult(long uid, int streamType, int result);

    void onUnsubscribeVideoResult(long uid, int streamType, int result);

    void onSubscribeAudioResult(int result);

    void onUnsubscribeAudioResult(int result);

    void onRemotePublishVideo(long uid, int[] streamTypes);

    void onRemoteUnpublishVideo(long uid);

    void onVideoCapturerStarted(boolean success);

    void onVideoCapturerStopped();

    void onAudioRecordingStart(String path);

    void onAudioRecordingCompletion(String path);

    void onAudioMixingProgressUpdated(long progressMs, long durationMs);

    void onAudioEffectPlayEvent(int effectId, int event);

    void onAudioEffectPreload(int effectId, int result);

    void onLowStorageSpaceWarning(long availableBytes);

    boolean onAudioFrameFilter(AudioFrame frame);

    boolean onVideoFrameFilter(VideoFrame frame, boolean preview);

    boolean onVideoFrameFilter(com.netease.nrtc.sdk.video.VideoFrame source,
                               com.netease.nrtc.sdk.video.VideoFrame[] outputs,
                               VideoFilterParameter parameter);
}
