package com.netease.nrtc.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.video.render.IVideoRender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * A real-time video engine, so a plain stand-in: the phone's side of a channel of
 * {@link NRtcChannels}, with no network, capture or codec. It keeps the state the app sets (mute
 * flags, parameters, renderers, recordings), writes snapshots and recordings as small files in
 * the cache folder, and posts every callback to the main looper. Calls return 0 when done and -1
 * when refused (no channel, or no video from that user).
 */
public class NRtcEx extends NRtc {
    /** The size of the frames a peer sends: a solid grey picture. */
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 360;
    /** The service answers a leave after a round trip of this many (real) milliseconds. */
    private static final long ROUND_TRIP_MS = 20;
    private static final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "nrtc-service");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final NRtcCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> parameters = new ConcurrentHashMap<>();
    private final Set<Long> mutedRemoteAudio = new HashSet<>();
    private final Set<Long> subscribedVideo = new HashSet<>();
    /** Peers whose first frame was reported since they joined. */
    private final Set<Long> videoArrived = new HashSet<>();
    private final Set<Long> videoRendered = new HashSet<>();
    private final Map<Long, IVideoRender> renderers = new HashMap<>();
    private final Map<Long, File> recordings = new HashMap<>();
    private SessionStats lastStats = new SessionStats();
    private volatile boolean microphoneMute;
    private boolean videoEnabled;
    private boolean autoPublishVideo;
    private boolean autoSubscribeVideo;
    private volatile boolean disposed;
    private int channelProfile;
    private int videoQualityStrategy;
    private int audioDevice;
    /** Set by NRtcChannels while this engine is in a channel. */
    NRtcChannels.Channel channel;

    NRtcEx(Context context, NRtcCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public int joinChannel(String token, String channelName, long uid) {
        if (disposed || channel != null || channelName == null) {
            return -1;
        }
        final long start = SystemClock.elapsedRealtime();
        List<Long> peers = NRtcChannels.join(channelName, this);
        final long channelId = channel.id;
        mainHandler.post(() -> callback.onJoinedChannel(channelId, channelName, null,
                (int) (SystemClock.elapsedRealtime() - start)));
        for (long peer : peers) {
            remoteJoined(peer);
        }
        return 0;
    }

    /**
     * Ends the recordings (onAVRecordingCompletion each), then posts onLeftChannel once the
     * service has answered (a round trip later), unless the engine is disposed by then.
     */
    public int leaveChannel() {
        if (channel == null) {
            return -1;
        }
        for (long uid : new ArrayList<>(recordings.keySet())) {
            stopAVRecording(uid);
        }
        NRtcChannels.leave(this);
        subscribedVideo.clear();
        videoArrived.clear();
        videoRendered.clear();
        renderers.clear();
        final SessionStats stats = lastStats;
        service.schedule(() -> mainHandler.post(() -> {
            if (!disposed) {
                callback.onLeftChannel(stats);
            }
        }), ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
        return 0;
    }

    /**
     * Leaves without callbacks and drops the callbacks not yet delivered.
     */
    public void dispose() {
        NRtcChannels.leave(this);
        recordings.clear();
        disposed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public void setParameters(NRtcParameters values) {
        parameters.putAll(values.values);
    }

    public void enableVideo() {
        videoEnabled = true;
    }

    public void setChannelProfile(int profile) {
        channelProfile = profile;
    }

    public void setVideoQualityStrategy(int strategy) {
        videoQualityStrategy = strategy;
    }

    /**
     * With auto-subscription a peer's video arrives as it joins; without, after subscribeVideo.
     */
    public void setAutoPublish(boolean publishVideo, boolean subscribeVideo) {
        autoPublishVideo = publishVideo;
        autoSubscribeVideo = subscribeVideo;
    }

    public int subscribeVideo(long uid, int streamType) {
        if (channel == null || !channel.peers.contains(uid)) {
            return -1;
        }
        subscribedVideo.add(uid);
        videoArrives(uid);
        return 0;
    }

    /**
     * Binds (or, with null, unbinds) the view for a user's video; onFirstVideoFrameRendered
     * follows once that user's video has arrived.
     */
    public int setupRemoteVideoRenderer(IVideoRender render, long uid, int scalingType, boolean mirror) {
        if (channel == null) {
            return -1;
        }
        if (render == null) {
            renderers.remove(uid);
        } else {
            renderers.put(uid, render);
            rendered(uid);
        }
        return 0;
    }

    public int muteRemoteAudioStream(long uid, boolean mute) {
        if (mute) {
            mutedRemoteAudio.add(uid);
        } else {
            mutedRemoteAudio.remove(uid);
        }
        return 0;
    }

    public boolean remoteAudioStreamMuted(long uid) {
        return mutedRemoteAudio.contains(uid);
    }

    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public boolean isMicrophoneMute() {
        return microphoneMute;
    }

    public void selectAudioDevice(int device) {
        audioDevice = device;
    }

    /**
     * Takes 16-bit PCM from the app's own capture (KEY_AUDIO_EXTERNAL_CAPTURE) and sends it into
     * the channel as one frame; refused while the microphone is muted or outside a channel.
     * samples counts the samples of all channels together.
     */
    public int pushExternalAudioData(byte[] data, int samples, int sampleRate, int channels,
                                     int bytesPerSample, boolean sync) {
        if (data == null || samples <= 0 || bytesPerSample <= 0 || sampleRate <= 0 || channels <= 0
                || (long) samples * bytesPerSample > data.length) {
            throw new IllegalArgumentException("bad audio frame: " + samples + " samples of "
                    + bytesPerSample + " bytes in " + (data == null ? 0 : data.length));
        }
        if (microphoneMute || !Boolean.TRUE.equals(parameters.get(NRtcParameters.KEY_AUDIO_EXTERNAL_CAPTURE))) {
            return -1;
        }
        return NRtcChannels.sendAudio(this) ? 0 : -1;
    }

    /**
     * Saves the user's current frame as a JPEG in the cache folder and posts
     * onTakeSnapshotResult with its path.
     */
    public int takeSnapshot(long uid) {
        if (channel == null || !videoArrived.contains(uid)) {
            return -1;
        }
        File file = newFile("snapshot", uid, ".jpg");
        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        boolean saved;
        try (OutputStream out = new FileOutputStream(file)) {
            saved = frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            saved = false;
        }
        frame.recycle();
        final boolean success = saved;
        final String path = saved ? file.getPath() : null;
        mainHandler.post(() -> callback.onTakeSnapshotResult(uid, success, path));
        return 0;
    }

    /**
     * Starts a recording of the user's audio and video in a new file of the cache folder (an
     * MP4 header only: no media is coded) and posts onAVRecordingStart with its path.
     */
    public int startAVRecording(long uid) {
        if (channel == null || !videoArrived.contains(uid) || recordings.containsKey(uid)) {
            return -1;
        }
        File file = newFile("record", uid, ".mp4");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                    0, 0, 0, 8, 'm', 'd', 'a', 't'});
        } catch (IOException e) {
            return -1;
        }
        recordings.put(uid, file);
        final String path = file.getPath();
        mainHandler.post(() -> callback.onAVRecordingStart(uid, path));
        return 0;
    }

    /**
     * Ends the user's recording and posts onAVRecordingCompletion with the file's path.
     */
    public int stopAVRecording(long uid) {
        File file = recordings.remove(uid);
        if (file == null) {
            return -1;
        }
        final String path = file.getPath();
        mainHandler.post(() -> callback.onAVRecordingCompletion(uid, path));
        return 0;
    }

    void remoteJoined(long uid) {
        mainHandler.post(() -> callback.onUserJoined(uid));
        if (autoSubscribeVideo || subscribedVideo.contains(uid)) {
            videoArrives(uid);
        }
    }

    void remoteLeft(long uid) {
        videoArrived.remove(uid);
        videoRendered.remove(uid);
        mainHandler.post(() -> callback.onUserLeft(uid, new RtcStats(), 0));
    }

    void sessionStats(int rxVideoPacketsPerSecond, int rxAudioPacketsPerSecond) {
        final SessionStats stats = new SessionStats();
        stats.rxVideoPacketsPerSecond = rxVideoPacketsPerSecond;
        stats.rxAudioPacketsPerSecond = rxAudioPacketsPerSecond;
        lastStats = stats;
        mainHandler.post(() -> callback.onSessionStats(stats));
    }

    void error(int event, int code) {
        mainHandler.post(() -> callback.onError(event, code));
    }

    private void videoArrives(long uid) {
        if (videoArrived.add(uid)) {
            mainHandler.post(() -> callback.onFirstVideoFrameAvailable(uid));
            rendered(uid);
        }
    }

    private void rendered(long uid) {
        if (renderers.containsKey(uid) && videoArrived.contains(uid) && videoRendered.add(uid)) {
            mainHandler.post(() -> callback.onFirstVideoFrameRendered(uid));
        }
    }

    private File newFile(String kind, long uid, String suffix) {
        File folder = new File(context.getCacheDir(), "nrtc");
        folder.mkdirs();
        return new File(folder, kind + "_" + uid + "_" + System.currentTimeMillis() + suffix);
    }
}
