/*
 * Keeps one shared connection to the NRtc real-time engine and uses it to watch the live video and
 * audio of a single TV device. The device's serial number is used as the channel name, and the TV
 * is expected to join as the user whose id is the absolute hash of that serial. Engine callbacks,
 * MQTT messages delivered through EventBus, device-list refreshes, network broadcasts and app
 * foreground or background changes all update one set of shared flags. Those flags decide when to
 * join, leave or re-join and what to report to the single registered NRtcRoomListener. When no
 * listener is set, a floating window or a toast is shown instead. Delayed Handler messages give a
 * joining TV 30 seconds to send video, and they also drive the seconds counters for talking and
 * for video recording.
 */
package com.selnolix.securityphone.main.nrtc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import com.selnolix.securityphone.NrtcActivityManager;
import com.selnolix.securityphone.R;
import com.selnolix.securityphone.base.BaseActivity;
import com.selnolix.securityphone.entity.event.RefreshDeviceEvent;
import com.selnolix.securityphone.main.load.LoadActivity;
import com.selnolix.securityphone.main.monitor.AudioSource;
import com.selnolix.securityphone.main.monitor.photoDetail.PhotoDetailActivity;
import com.selnolix.securityphone.network.entity.TvEntity;
import com.selnolix.securityphone.network.entity.TvManagerEntity;
import com.selnolix.securityphone.network.mqtt.MQTTEvent;
import com.selnolix.securityphone.network.mqtt.MqttManager;
import com.selnolix.securityphone.network.response.DataResponse;
import com.selnolix.securityphone.network.service.AccountService;
import com.selnolix.securityphone.receiver.HomeKeyReceiver;
import com.selnolix.securityphone.support.Constants;
import com.selnolix.securityphone.support.DataCache;
import com.selnolix.securityphone.support.DeviceManager;
import com.selnolix.securityphone.support.UserPreference;
import com.selnolix.securityphone.utils.AWMp4ParserHelper;
import com.selnolix.securityphone.utils.CommonUtil;
import com.selnolix.securityphone.utils.ResourceUtil;
import com.selnolix.securityphone.utils.UMEventStatistics;
import com.selnolix.securityphone.utils.Util;
import com.selnolix.securityphone.widget.dialog.CommonDialog;
import com.netease.nrtc.sdk.EngineConfig;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcCallbackEx;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.video.render.IVideoRender;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NRtcInstance {
    /**
     * Math.pow(2, 32) gives 4294967296.0, which is cast to the long 4294967296.
     */
    public static final long ADD_LONG = (long) Math.pow(2, 32);
    /**
     * Reason codes are sent to the listener with onVideoRecordResult or onTakesnapShotResult.
     * REASON_OVERFLOW means less than 50 MB of free storage, and REASON_DEFAULT goes with a
     * successful snapshot. REASON_VIDEO_START is sent when the engine accepts a start request,
     * REASON_VIDEO_REAL_START when the engine reports the TV's recording really began, and
     * REASON_VIDEO_STOP when a finished recording is being saved.
     */
    public static final int REASON_VIDEO_STOP = 3;
    public static final int REASON_VIDEO_START = 2;
    public static final int REASON_DEFAULT = 1;
    public static final int REASON_OVERFLOW = 0;
    public static final int REASON_VIDEO_REAL_START = 4;
    /**
     * These texts are compared exactly, with equals, against MQTTEvent messages in onMqttEvent.
     * The camera and error strings below are matched the same way.
     */
    public static final String MIC_USABLE = "micUsable";
    public static final String MIC_CONFLICT = "micConflict";
    private static final String WAITING_CAMERA_SURE = "waitCamera";
    private static final String TAG = "kcq";
    private static final String CAMERA_USABLE = "cameraUseable";
    private static final String ERROR_CAMERA_CONFLICT = "cameraConflict";
    private static final String ERROR_CAMERA_CLOSED = "cameraClosed";
    private static final String ERROR_OTHER = "otherException";
    /**
     * These are the message ids that myHandle switches on. Each id can be removed on its own with
     * removeMessages.
     */
    private static final int COMMUNICATION_TIMER = 1;
    private static final int VIDEORECORD_TIMER = 2;
    private static final int SHOW_STOP_COMCNT = 3;
    private static final int HIDE_STOP_TEXT = 4;
    private static final int NO_VIDEO_REMIND = 5;
    private static final int CHECK_TV_SWITCH = 6;
    private static final int TV_SWITCH_OFF = 7;
    private static final int JOIN_CHANNEL = 8;
    private static final int CHECK_TV_OFFLINE = 9;
    /**
     * The single instance is created eagerly when the class loads, and getInstance returns it. The
     * private constructor does nothing, so init must run before any method that touches mContext
     * or nRtcEx.
     */
    static NRtcInstance nRtcInstance = new NRtcInstance();
    /**
     * This counts consecutive session-stat reports that showed zero received video packets while
     * the TV was in the channel. It is reset on join and on any report with video.
     */
    private int fps0Count = 0;
    /**
     * This holds the network state from the last connectivity broadcast. It lets NetworkReceiver
     * tell the listener whether the network was up just before a loss.
     */
    private boolean netAvailable;
    /**
     * Set when bindService for FloatViewService succeeds. It makes sure handleExitApp unbinds only
     * a connection that exists.
     */
    private boolean haveBindService;
    /**
     * Remote user id of the TV in the engine, equal to Math.abs(SN.hashCode()). It starts at 100
     * until setDevice or changeDevice sets it.
     */
    private long currentTvId = 100;
    private Context mContext;
    private MediaScannerConnection mediaScannerConnection;
    /**
     * A single path shared by snapshots and single-segment recordings. It must be set before
     * mediaScannerConnection.connect(), because onMediaScannerConnected scans whatever it holds at
     * that moment.
     */
    private String filePath;
    /**
     * Set only by the engine callbacks, true in onJoinedChannel and false in onLeftChannel.
     * Because of this, a leave that was requested but not yet confirmed still reads as being in
     * the channel.
     */
    private boolean myselfInChannel;
    /**
     * True means the TV's remote audio is muted locally. leaveChannel and initializeEngine set it
     * back to true.
     */
    private boolean voiceMute;
    private boolean audioStartRecording;
    private AudioSource audioSource;
    /**
     * currentTvSwitchOff is the opposite of the device's isTvOpenPermission. currentUserPermitted
     * comes from the device's isPermitted flag, or is set true for admins by checkUserAuth.
     */
    private boolean currentTvSwitchOff;
    private boolean currentUserPermitted;
    /**
     * True from a join attempt until the TV's first frame arrives or the attempt is given up.
     * isPreparing also reports true while no channel is chosen.
     */
    private boolean preparing = false;
    private boolean showFloatView;
    /**
     * Set by changeDevice so that onLeftChannel joins the new channel after the old one is left.
     * It is cleared before that join happens, so the join runs only once.
     */
    private boolean joinAfterLeave = false;
    /**
     * True after the current user was found missing from the device list. While set,
     * checkJoinChannel and handleEnterApp will not join.
     */
    private boolean myselfUnbind;
    /**
     * The serial number of the current TV, used as the channel name. Null means no device is
     * chosen. It is cleared on logout, or on unbind when the device list is empty.
     */
    private String currentChannelName;
    private String currentTvName;
    private String currentAdmin;
    private String saveRootPath;
    private NetworkReceiver networkReceiver;
    private HomeKeyReceiver homeKeyReceiver;
    private IntentFilter intentFilter;
    /**
     * This engine object is replaced by resetNRtc after every leave. Code that holds the field
     * reads the new engine on each call, but a reference stored elsewhere would not.
     */
    private NRtcEx nRtcEx;
    private NRtcRoomListener nRtcRoomListener;
    /**
     * Set when the TV's first frame arrives. The monitor-duration statistic in onLeftChannel and
     * onUserLeft is measured from this time.
     */
    private long joinTime;
    /**
     * True only between the TV's first video frame and its leaving, a leave, or an engine reset.
     */
    private boolean currentTvInChannel;
    private boolean videoRecording;
    /**
     * Seconds counted by VIDEORECORD_TIMER since the current recording started.
     */
    private long videoRecordTime;
    /**
     * Cleared when a start is requested. It is set only once onAVRecordingStart confirms that
     * recording of the TV began.
     */
    private boolean isVideoRecordStart;
    /**
     * Seconds of talking counted by COMMUNICATION_TIMER. stopAudioRecord reports this value to
     * statistics.
     */
    private long communicationTime;
    private FloatViewService.FloatViewBinder floatViewBinder;
    /**
     * Tracks whether handleEnterApp has run since the last handleExitApp. checkJoinChannel and
     * onMqttEvent do nothing while it is false.
     */
    private boolean isForeground;
    /**
     * 30 000 ms is how long a join or retry waits for the TV's first frame before CHECK_TV_SWITCH
     * gives up.
     */
    private final int tryDelay = 30 * 1000;
    /**
     * These flags make the camera-closed and camera-conflict MQTT messages notify and toast only
     * once each. CAMERA_USABLE, a first frame, a retry, or a device change clears them.
     */
    private boolean cameraClosed;
    private boolean cameraConflict;
    /**
     * This is the subscription of the latest admin request. It is disposed before a new request
     * starts, so a late reply for an earlier device cannot set currentAdmin.
     */
    private Disposable disposable;
    /**
     * Paths of the recorded segments that onAVRecordingCompletion has reported since the last
     * start. videoRecordFun swaps in a new list on every start attempt.
     */
    private List<String> pathVideoRecord = new ArrayList<String>();
    /**
     * The scan runs in two steps. connect() leads to onMediaScannerConnected, which scans
     * filePath, and onScanCompleted then disconnects so the next connect() can start a new scan.
     */
    private MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            // 关闭扫描，实时显示到图库。
            Log.d(TAG, "onScanCompleted: path:" + path + "uri:" + uri);
            mediaScannerConnection.disconnect();
        }

        @Override
        public void onMediaScannerConnected() {
            // 扫描视频或者图片到媒体库
            mediaScannerConnection.scanFile(filePath, null);
            Log.d(TAG, "onMediaScannerConnected filePath:" + filePath);
        }
    };
    /**
     * The binder is stored when FloatViewService connects. hideMonitoringView and
     * showMonitoringView call it directly, so they need this connection to have been made first.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            floatViewBinder = (FloatViewService.FloatViewBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    // handler
    private Handler myHandle = new Handler() {
        // The Handler was built with its no-argument constructor, so it handles messages on the
        // looper of the thread that loaded this class. It dispatches the two timeouts, the queued
        // join, and the two per-second counters.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_TV_OFFLINE:
                    checkTvOfflineReason();
                    break;
                case JOIN_CHANNEL:
                    Log.d(TAG, "changeDevice: joinChannel");
                    joinChannel();
                    break;
                // The 30-second wait after a join or retry ran out without a first frame from the
                // TV, so preparation stops and the offline path runs.
                case CHECK_TV_SWITCH: {
                    preparing = false;
                    checkTvOfflineReason();
                }
                break;
                case COMMUNICATION_TIMER:
                    // Any pending copies are removed before one new tick is scheduled. This keeps
                    // a single one-second chain running, even if the timer was started twice.
                    myHandle.removeMessages(COMMUNICATION_TIMER);
                    communicationTime++;
                    Log.d("videorecord", "handleMessage COMMUNICATION_TIMER:" + communicationTime);
                    if (nRtcRoomListener != null) {
                        nRtcRoomListener.onCntTimer(communicationTime);
                    }
                    myHandle.sendEmptyMessageDelayed(COMMUNICATION_TIMER, 1000);
                    break;
                case VIDEORECORD_TIMER:
                    Log.d("videoRecord", "handleMessage:VIDEORECORD_TIMER");
                    myHandle.removeMessages(VIDEORECORD_TIMER);
                    videoRecordTime++;
                    if (nRtcRoomListener != null) {
                        nRtcRoomListener.onVideoRecordTimer(videoRecordTime);
                    }
                    // Tick n sets videoRecordTime to n, and the first tick is sent right away, so
                    // tick 901 arrives about 900 seconds after the start. At that point the count
                    // is over 900, no new tick is scheduled, and videoRecordFun stops a recording
                    // that is still running.
                    if (videoRecordTime <= 900) {
                        myHandle.sendEmptyMessageDelayed(VIDEORECORD_TIMER, 1000);
                    } else if (videoRecording) {
                        videoRecordFun();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Every engine event arrives here. Joining and leaving update myselfInChannel, the TV's
     * arrival, first frame and departure drive currentTvInChannel, and the recording and snapshot
     * results are saved to the DCIM folder.
     */
    private NRtcCallback mNRtcCallback = new NRtcCallbackEx() {
        @Override
        public void onVideoFrameResolutionChanged(long l, int width, int height, int i2) {
            Log.d(TAG, "onVideoFrameResolutionChanged width:" + width + "  height:" + height);
            UMEventStatistics.event(mContext,UMEventStatistics.EVENT_MONITOR_VIDEO_SIZE_CHANGED);
        }

        @Override
        public void onUserMuteAudio(long uid, boolean mute) {
            Log.d(TAG, "onUserMuteAudio user:" + uid + " mute:" + mute + " currentTv:" + currentTvId);
        }

        @Override
        public void onUserMuteVideo(long l, boolean b) {

        }

        @Override
        public void onUserEnableVideo(long l, boolean b) {

        }

        @Override
        public void onJoinedChannel(long channel, String s, String s1, int i) {
            Log.d(TAG, "###onJoinedChannel Yes channel:" + channel);
            // Joining resets the zero-video counter and sets a 5000 ms refresh time in Constants.
            myselfInChannel = true;
            fps0Count = 0;
            Constants.INSTANCE.setRefreshTime(5000L);
        }

        @Override
        public void onLeftChannel(SessionStats sessionStats) {
            Log.d(TAG, "NRtcInstance onLeftChannel:");
            // Cleanup after a leave has finished. Duration is recorded only if the TV was
            // streaming, then the flags are cleared, the float service stops, and talking capture
            // stops. Next the engine is rebuilt, and only after that does a join queued by
            // changeDevice run on the fresh engine.
            hideMonitoringView();
            if (currentTvInChannel) {
                UMEventStatistics.eventMonitorDuration(mContext, System.currentTimeMillis() - joinTime);
            }
            myselfInChannel = false;
            currentTvInChannel = false;
            mContext.stopService(new Intent(mContext, FloatViewService.class));
            if (isAudioStartRecording()) {
                stopAudioRecord();
            }
            // The disposed engine is replaced here. Because of this, the joinChannel just below
            // and any later call reach a new engine with the same configuration.
            resetNRtc();
            if (joinAfterLeave) {
                Log.d(TAG, "onLeftChannel: joinAfterLeave");
                joinAfterLeave = false;
                joinChannel();
            }
        }

        @Override
        public void onUserJoined(long user) {
            Log.d(TAG, "###onUserJoined user:" + user + ",currentTvId:" + currentTvId);
            // Only the TV's audio follows voiceMute, and only its video is subscribed. Any other
            // user who joins the channel has their audio muted.
            if (user == currentTvId) {
                nRtcEx.muteRemoteAudioStream(currentTvId, voiceMute);
                int code = nRtcEx.subscribeVideo(currentTvId, 0);
                Log.d(TAG, "handleSubscribeMessage code:" + code);
            } else {
                nRtcEx.muteRemoteAudioStream(user, true);
            }
        }

        @Override
        public void onUserLeft(long user, RtcStats rtcStats, int i1) {
            Log.d(TAG, "onUserLeft:" + user);
            // When the TV leaves, the view is hidden and CHECK_TV_OFFLINE is scheduled 6 seconds
            // out. A new first frame within those 6 seconds cancels it. The listener hears
            // onTvOffline only while the network is up, so a network drop is not reported as the
            // TV going offline.
            if (user == currentTvId) {
                hideMonitoringView();
                UMEventStatistics.eventMonitorDuration(mContext, System.currentTimeMillis() - joinTime);
                currentTvInChannel = false;
                myHandle.sendEmptyMessageDelayed(CHECK_TV_OFFLINE, 6 * 1000);
                if (nRtcRoomListener != null && CommonUtil.INSTANCE.isNetworkAvailable(mContext)) {
                    nRtcRoomListener.onTvOffline();
                }
                // videoRecordFun toggles the recording, so with videoRecording true this call
                // stops it, and the segments are then saved in onAVRecordingCompletion.
                if (videoRecording) {
                    videoRecordFun();
                }
                // An unmuted local microphone means a talk was running. comcntFun then moves the
                // call state on from whatever state CallManager holds.
                if (!nRtcEx.isMicrophoneMute()) {
                    comcntFun();
                }
            }
        }

        @Override
        public void onLiveEvent(int event) {
            Log.d(TAG, "onLiveEvent:" + event);
        }

        @Override
        public void onConnectionTypeChanged(int i) {

        }

        @Override
        public void onAudioDeviceChanged(int device, Set<Integer> set, boolean b) {
            // The engine's audio output follows whatever device the engine reports as changed.
            nRtcEx.selectAudioDevice(device);
        }

        @Override
        public void onNetworkQuality(long uid, int quality, NetStats netStats) {
            Log.d("onNetworkQuality", "onNetworkQuality user:" + uid + " quality:" + quality + "audioLost:" + netStats.audioLostRate + " currentUserId:" + UserPreference.INSTANCE.getOpenId() + "currentTvId:" + currentTvId);
        }

        @Override
        public void onFirstVideoFrameAvailable(long uid) {
            Log.d(TAG, "onFirstVideoFrameAvailable user:" + uid);
            // The TV's first frame marks it online. The camera flags, preparing, and both pending
            // timeouts are cleared. If a listener is set it is notified, and if none is set the
            // floating window is shown instead.
            if (uid == currentTvId) {
                currentTvInChannel = true;
                cameraConflict = false;
                cameraClosed = false;
                if (nRtcRoomListener != null) {
                    nRtcRoomListener.onTvOnline();
                } else {
                    showMonitoringView();
                }
                joinTime = System.currentTimeMillis();
                preparing = false;
                myHandle.removeMessages(CHECK_TV_SWITCH);
                myHandle.removeMessages(CHECK_TV_OFFLINE);
            }
        }

        @Override
        public void onFirstVideoFrameRendered(long uid) {
            Log.d(TAG, "onFirstVideoFrameRendered user:" + uid);
            if (nRtcRoomListener != null) {
                nRtcRoomListener.onFirstFrame();
            }
        }

        @Override
        public void onVideoFpsReported(long uid, int fps) {
            Log.d(TAG, "onVideoFpsReported user:" + uid + " fps:" + fps);
        }

        @Override
        public void onError(int event, int code) {
            Log.d(TAG, "Joined Error Code:" + code + "Event:" + event);
            // event 2: joining the channel failed
            if (event == 2) {
                Log.d(TAG, "onError code:" + code + "event:" + event + " leaveChannel");
                leaveChannel();
            }

            // Event 2 and the listed codes all lead to leaveChannel. The later onLeftChannel then
            // rebuilds the engine.
            if (code == 11001 || code == -2 || code == 414) {
                Log.d(TAG, "onError: leaveChannel");
                leaveChannel();
            }

            if (code == -10) {
                Log.d(TAG, "onError code:" + code + "event:" + event + " leaveChannel");
                leaveChannel();
            }
        }

        @Override
        public void onReportSpeaker(int i, long[] longs, int[] integers, int i1) {

        }

        @Override
        public void onDeviceEvent(int event, String desc) {
            Log.d(TAG, "onDeviceEvent event:" + event + " desc:" + desc);
        }

        @Override
        public void onSessionStats(SessionStats sessionStats) {
            // remoteAudioStreamMuted is only logged, and any exception it throws is caught so that
            // the checks below still run.
            try {
                Log.d("nrtc_sessionstats", "onSessionStats rxVideo:" + sessionStats.rxVideoPacketsPerSecond + " rxAudioPacketPerSecond:" + sessionStats.rxAudioPacketsPerSecond + "  remoteAudioMute:" + nRtcEx.remoteAudioStreamMuted(currentTvId));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // While the TV is in the channel, each report with zero received video packets adds to
            // fps0Count. From the third such report up to the thirtieth, onTvVideoOff(false) is
            // sent if the network is up. On the 31st report the counter resets and the offline
            // path leaves the channel. Any report with video resets the counter and sends
            // onTvVideoOff(true).
            if (currentTvInChannel) {
                if (sessionStats.rxVideoPacketsPerSecond == 0) {
                    fps0Count++;
                    if (fps0Count > 30) {
                        fps0Count = 0;
                        checkTvOfflineReason();
                    } else if (fps0Count > 2) {
                        if (nRtcRoomListener != null && CommonUtil.INSTANCE.isNetworkAvailable(mContext)) {
                            nRtcRoomListener.onTvVideoOff(false);
                        }
                    }
                } else {
                    fps0Count = 0;
                    if (nRtcRoomListener != null) {
                        nRtcRoomListener.onTvVideoOff(true);
                    }
                }
            }
        }

        @Override
        public void onCallEstablished() {

        }

        @Override
        public void onPublishVideoResult(int i) {

        }

        @Override
        public void onSubscribeVideoResult(long uid, int status, int reason) {
            Log.d(TAG, "onSubscribeVideoResult uid:" + uid + " result:" + status + "i1:" + reason);
        }

        @Override
        public void onUnpublishVideoResult(int i) {

        }

        @Override
        public void onUnsubscribeVideoResult(long l, int i, int i1) {

        }

        @Override
        public void onSubscribeAudioResult(int i) {

        }

        @Override
        public void onUnsubscribeAudioResult(int i) {

        }

        @Override
        public void onVideoCapturerStarted(boolean b) {

        }

        @Override
        public void onVideoCapturerStopped() {

        }

        @Override
        public void onRemotePublishVideo(long uid, int[] ints) {
            Log.d(TAG, "onRemotePublishVideo user:" + uid);
        }

        @Override
        public void onRemoteUnpublishVideo(long l) {

        }

        @Override
        public void onAudioRecordingStart(String s) {

        }

        @Override
        public void onAudioRecordingCompletion(String s) {

        }

        @Override
        public void onAudioMixingProgressUpdated(long l, long l1) {

        }

        @Override
        public void onAudioEffectPlayEvent(int i, int i1) {

        }

        @Override
        public void onAudioEffectPreload(int i, int i1) {

        }

        @Override
        public void onAVRecordingStart(long uid, String path) {
            Log.d("AVRecord", "onAVRecordingStart uid:" + uid + "path:" + path + " currentTvId:" + currentTvId);
            // Only the TV's recording start counts as the real start for the listener.
            if (uid == currentTvId) {
                isVideoRecordStart = true;
                if (nRtcRoomListener != null) {
                    nRtcRoomListener.onVideoRecordResult(true, REASON_VIDEO_REAL_START);
                }
            }
        }

        @Override
        public void onAVRecordingCompletion(long user, String path) {
            Log.d("AVRecord", "onAVRecordingCompletion:" + path + "\n tid:" + Thread.currentThread().getId() + "\n mid:" + Looper.getMainLooper().getThread().getId());
            // Every finished segment is collected. A segment that completes while videoRecording
            // is still true is only kept for merging when the recording stops.
            pathVideoRecord.add(path);
            // Output is written only once the recording flag is cleared. The name follows the
            // pattern yyyyMMddHH_mm_ss, so year through hour run together and minutes and seconds
            // follow after underscores.
            if (!videoRecording) {
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH_mm_ss");
                if (nRtcRoomListener != null) {
                    nRtcRoomListener.onVideoRecordResult(true, REASON_VIDEO_STOP);
                }
                try {
                    File saveFile = new File(saveRootPath);
                    if (!saveFile.exists()) {
                        saveFile.mkdirs();
                    }
                    // The file goes into saveRootPath, which already ends with a separator, and
                    // the directory is created first if it is missing.
                    final String filename = saveRootPath + simpleDateFormat.format(date) + ".mp4";
                    // Two or more segments are merged on a background thread into one mp4. A
                    // single segment is just copied. The thread uses a copy of the list, so a new
                    // recording or a later completion does not change the segments it merges.
                    if (pathVideoRecord.size() > 1) {
                        Log.d("AVRecord", "onAVRecordingCompletion: 合并大小：" + pathVideoRecord.size());
                        final List<String> segments = new ArrayList<>(pathVideoRecord);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AWMp4ParserHelper.mergeVideo(segments, filename, mContext);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.d("AVRecord", "run some exception:" + e.toString());
                                }
                            }
                        }).start();
                    } else {
                        Log.d("AVRecord", "onAVRecordingCompletion: 复制");
                        Util.copyFile(pathVideoRecord.get(0), filename, new Util.FileCallback() {
                            @Override
                            public void onCopyFinish(String path) {
                            }
                        });
                        // Only this single-segment branch gives the media scanner a path. filePath
                        // is set just before connect() because the scan reads it when the
                        // connection comes up.
                        filePath = filename;
                        mediaScannerConnection.connect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("AVRecord", "onAVRecordingCompletionException:" + e.toString());
                }
            }
        }

        @Override
        public void onLowStorageSpaceWarning(long l) {
            Log.d("AVRecord", "onLowStorageSpaceWarning:" + l);
            // The engine's warning is checked against this class's own 50 MB limit. When storage
            // is low, recording stops directly on the engine, and the timer and flag are cleared
            // so that the completion callback saves what was recorded.
            if (isStorageOverflow()) {
                if (videoRecording) {
                    videoRecording = false;
                    int code = nRtcEx.stopAVRecording(currentTvId);
                    Log.d(TAG, "stop video record:" + code);
                    myHandle.removeMessages(VIDEORECORD_TIMER);
                }
            }
        }

        @Override
        public void onTakeSnapshotResult(long uid, boolean success, String path) {
            Log.d(TAG, "onTakeSnapshotResult user:" + uid + ",result:" + success + ",path:" + path);
            // A successful snapshot is copied to saveRootPath as a .jpg. The listener gets the
            // copied path from the copy callback, not the engine's original path.
            if (success) {
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH_mm_ss");
                File saveFile = new File(saveRootPath);
                if (!saveFile.exists()) {
                    saveFile.mkdirs();
                }
                filePath = saveRootPath + simpleDateFormat.format(date) + ".jpg";
                Util.copyFile(path, filePath, new Util.FileCallback() {
                    @Override
                    public void onCopyFinish(String newPath) {
                        if (nRtcRoomListener != null) {
                            nRtcRoomListener.onTakesnapShotResult(true, REASON_DEFAULT, newPath);
                        }
                    }
                });
                // filePath was set above to the copy's path, so this scan adds the photo to the
                // gallery.
                mediaScannerConnection.connect();
            }
        }

        @Override
        public boolean onAudioFrameFilter(AudioFrame audioFrame) {
            return false;
        }

        @Override
        public boolean onVideoFrameFilter(VideoFrame videoFrame, boolean b) {
            return false;
        }

        @Override
        public boolean onVideoFrameFilter(com.netease.nrtc.sdk.video.VideoFrame videoFrame, com.netease.nrtc.sdk.video.VideoFrame[] videoFrames, VideoFilterParameter videoFilterParameter) {
            return false;
        }
    };

    /**
     * Private, so that getInstance's eagerly created instance is the only one.
     */
    private NRtcInstance() {

    }

    public String getCurrentChannelName() {
        return currentChannelName;
    }

    public boolean isPreparing() {
        // With no channel chosen (currentChannelName null), this reports preparing even though no
        // join has started.
        return preparing || currentChannelName == null;
    }

    public boolean isMyselfUnbind() {
        return myselfUnbind;
    }

    public static NRtcInstance getInstance() {
        return nRtcInstance;
    }

    public boolean isVoiceMute() {
        return voiceMute;
    }

    public void setVoiceMute(boolean voiceMute) {
        this.voiceMute = voiceMute;
    }

    public boolean isVideoRecording() {
        return this.videoRecording;
    }

    public void setVideoRecording(boolean videoRecording) {
        this.videoRecording = videoRecording;
    }

    public void removeNRtcListener() {
        this.nRtcRoomListener = null;
        // When a screen stops listening while the TV is streaming and the app is in the
        // foreground, the floating window takes over the display.
        if (currentTvInChannel && !Util.isBackground(mContext)) {
            showMonitoringView();
        }
    }

    public void init(Context context) {
        this.isForeground = false;
        this.currentUserPermitted = true;
        this.currentTvSwitchOff = false;
        this.myselfUnbind = false;
        // This must run once before any other use. It sets the default flags, prepares the
        // receivers and the filter that handleEnterApp registers, creates the engine and the audio
        // source, and registers for EventBus events.
        netAvailable = CommonUtil.INSTANCE.isNetworkAvailable(context);
        intentFilter = new IntentFilter();
        // Both receivers are later registered with this one filter. NetworkReceiver ignores any
        // action other than CONNECTIVITY_ACTION.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        networkReceiver = new NetworkReceiver();
        homeKeyReceiver = new HomeKeyReceiver();
        mContext = context;
        myselfInChannel = false;
        mediaScannerConnection = new MediaScannerConnection(context, client);
        // Snapshots and recordings are saved under DCIM/Selnolix/ on external storage. The
        // trailing separator lets file names be appended directly.
        saveRootPath = Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Selnolix/";
        initializeEngine(context);
        setUpVideoConfig();
        initAudioRecorder();
        // The check is needed because EventBus throws if the same subscriber registers twice, and
        // handleEnterApp may also register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void resetNRtc() {
        // The old engine is disposed before a new one is created with the same context, parameters
        // and video setup. initializeEngine also resets voiceMute and currentTvInChannel.
        nRtcEx.dispose();
        initializeEngine(mContext);
        setUpVideoConfig();
    }

    public void initAudioRecorder() {
        // The engine is set up for external audio capture, so microphone audio reaches it only
        // through this callback. The lambda reads the nRtcEx field on each call, so after
        // resetNRtc it pushes to the new engine.
        audioSource = new AudioSource((buffer, nSize, sampleRate, channelCount) -> {
            try {
                // If the engine throws NullPointerException or IllegalArgumentException, the
                // callback returns -1 to the audio source instead.
                return nRtcEx.pushExternalAudioData(buffer, nSize / 2, sampleRate, channelCount, 2, true);
            } catch (NullPointerException e) {
                e.printStackTrace();
                return -1;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return -1;
            }
        }, false);
    }

    public void setDevice(TvEntity currentTv) {
        // Switches to a new device and joins at once. currentTv must not be null. getCurrentTv
        // returns null only for an empty list, and both callers check for that first.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        currentAdmin = null;
        getAdmin(currentTv.getSn());
        currentUserPermitted = currentTv.isPermitted();
        currentTvSwitchOff = !currentTv.isTvOpenPermission();
        currentTvInChannel = false;
        myselfUnbind = false;
        currentChannelName = currentTv.getSn();
        currentTvName = currentTv.getName();
        // The TV's engine id comes from the serial's hash code. For the serial "AB", hashCode is
        // 65*31+66 = 2081, so currentTvId is 2081.
        currentTvId = Math.abs(currentChannelName.hashCode());
        cameraConflict = false;
        cameraClosed = false;
        Log.d(TAG, "setDevice SN:" + currentChannelName + " tvswitch:" + !currentTvSwitchOff);
        // This leave is only requested here. onLeftChannel will still run later and reset the
        // engine, while joinChannel below runs right away.
        if (myselfInChannel) {
            Log.d(TAG, "setDevice: leaveChannel");
            leaveChannel();
        }

        // A join happens only when the user may watch and the TV's switch is on. Otherwise the
        // state flags alone describe why nothing is shown.
        if (currentUserPermitted && !currentTvSwitchOff) {
            Log.d(TAG, "setDevice: joinChannel");
            joinChannel();
        }
    }

    private void getAdmin(String sn) {
        // Looks up the TV's administrators. On result code "0" the first entry's user name becomes
        // currentAdmin and the listener is told through gotTvAdmin. On failure only a log is
        // written, and getCurrentAdmin falls back to a resource string.
        AccountService.INSTANCE.getTvManagerInfo(sn).subscribe(new Observer<DataResponse<List<TvManagerEntity>>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // onSubscribe is called when subscribe starts, so the disposable is stored before
                // any reply can arrive. The next setDevice or changeDevice can then cancel it.
                disposable = d;
                Log.d(TAG, "onSubscribe:start requestAdmin");
            }

            @Override
            public void onNext(DataResponse<List<TvManagerEntity>> response) {
                Log.d(TAG, "getAdmin onNext code:" + response.getResultInfo().getCode() + "message:" + response.getResultInfo().getMessage());
                if (response.getResultInfo().getCode().equals("0")) {
                    currentAdmin = response.getData().get(0).getUserName();
                    Log.d(TAG, "get admin:" + currentAdmin);
                    if (nRtcRoomListener != null) {
                        nRtcRoomListener.gotTvAdmin(currentAdmin);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "onError:get Admin Fail");
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "onComplete: request Admin");
            }
        });
    }

    public void changeDevice(String currentChannelName, boolean currentTvSwitchOff, boolean currentUserPermitted, String currentTvName) {
        // Unlike setDevice, this defers the join when already in a channel. The admin reply here
        // only sets currentAdmin and does not notify the listener.
        UMEventStatistics.event(mContext, UMEventStatistics.EVENT_CHANGE_DEVICE);
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        currentAdmin = null;
        AccountService.INSTANCE.getTvManagerInfo(currentChannelName).subscribe(new Observer<DataResponse<List<TvManagerEntity>>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
                Log.d(TAG, "onSubscribe:start requestAdmin");
            }

            @Override
            public void onNext(DataResponse<List<TvManagerEntity>> response) {
                if ("0".equals(response.getResultInfo().getCode())) {
                    currentAdmin = response.getData().get(0).getUserName();
                    Log.d(TAG, "get admin:" + currentAdmin);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "onError:get Admin Fail");
            }

            @Override
            public void onComplete() {
            }
        });
        cameraConflict = false;
        cameraClosed = false;
        this.currentUserPermitted = currentUserPermitted;
        this.currentTvSwitchOff = currentTvSwitchOff;
        currentTvInChannel = false;
        myselfUnbind = false;
        this.currentChannelName = currentChannelName;
        this.currentTvName = currentTvName;
        currentTvId = Math.abs(this.currentChannelName.hashCode());
        // The join is allowed only for a permitted user with the TV switch on. The flag remembers
        // it until the leave completes.
        joinAfterLeave = this.currentUserPermitted && !this.currentTvSwitchOff;
        // If the leave request succeeds (returns 0), onLeftChannel performs the join after the
        // engine is rebuilt. If it fails, no callback will come, so the join runs here instead.
        // This calls the engine directly, so voiceMute, the recording flag and audio capture are
        // not reset at this point.
        if (myselfInChannel) {
            Log.d(TAG, "changeDevice: leaveChannel");
            // on a successful leave, onLeftChannel performs the pending join
            if (nRtcEx.leaveChannel() != 0) {
                if (joinAfterLeave) {
                    joinAfterLeave = false;
                    joinChannel();
                }
            }
        } else if (joinAfterLeave) {
            joinAfterLeave = false;
            joinChannel();
        }
    }

    public int getCurrentState() {
        // Conditions are checked in a fixed priority, and the first match decides the code. For
        // example, with no network the result is 12 even while the TV is streaming. With
        // everything clear except a closed camera, the result is 13.
        if (!CommonUtil.INSTANCE.isNetworkAvailable(mContext)) {
            return 12;
        }

        if (currentTvInChannel) {
            return 11;
        }

        if (myselfUnbind) {
            return 10;
        }

        if (!currentUserPermitted) {
            return 8;
        }

        if (currentTvSwitchOff) {
            return 7;
        }
        if (cameraConflict) {
            return 14;
        }
        if (cameraClosed) {
            return 13;
        }
        return 9;
    }

    public void joinChannel() {
        Log.d(TAG, "joinChannel:" + this.currentChannelName);
        // With no channel chosen this does nothing. Otherwise preparing is set, the call state
        // goes back to NO_CALL, and the join is requested.
        if (this.currentChannelName != null) {
            preparing = true;

            CallManager.INSTANCE.setCallState(CallState.NO_CALL);
            pushMessage(this.currentChannelName);
            // The join uses the user's openId. The result code is only logged, and the
            // CHECK_TV_SWITCH timeout below covers a join that never leads to video.
            int code = nRtcEx.joinChannel(null, this.currentChannelName, UserPreference.INSTANCE.getOpenId());
            Log.d(TAG, "joinChannel result:" + code);
            // If the TV's first frame does not arrive within 30 seconds, CHECK_TV_SWITCH gives up.
            // Successive joins each add a message, and removeMessages clears them all.
            myHandle.sendEmptyMessageDelayed(CHECK_TV_SWITCH, tryDelay);
            if (nRtcRoomListener != null) {
                nRtcRoomListener.onPrepareConnect();
                nRtcRoomListener.onVoiceMute();
                nRtcRoomListener.onComcntResult(false);
            }
        }
    }

    private void pushMessage(String currentChannelName) {
    }

    /**
     * Only asks the engine to leave. The remaining cleanup, including the engine reset and the
     * pending join, happens in onLeftChannel. Here voice is forced back to muted, the recording
     * flag and its timer are cleared and audio capture stops.
     */
    public void leaveChannel() {
        Log.d(TAG, "leaveChannel:");
        nRtcEx.leaveChannel();
        videoRecording = false;
        myHandle.removeMessages(VIDEORECORD_TIMER);
        voiceMute = true;
        stopAudioRecord();
    }

    public boolean isCurrentTvInChannel() {
        return currentTvInChannel;
    }

    public void setNRtcRoomListener(NRtcRoomListener nRtcRoomListener) {
        // The floating window is hidden as soon as a screen takes over. After that, first frames
        // go to the listener instead of the window.
        hideMonitoringView();
        this.nRtcRoomListener = nRtcRoomListener;
    }

    public void setVoice() {
        // During a call, the mic state is read from CallManager. UNUSABLE moves to PREPARING and
        // requests the TV mic, while USABLE mutes the TV audio and releases the mic. A PREPARING
        // state only leads to a notification.
        if (CallManager.INSTANCE.getCallState() != CallState.NO_CALL) {
            switch (CallManager.INSTANCE.getTvMicState()) {
                case UNUSABLE: {
                    CallManager.INSTANCE.setTvMicState(TvMicState.PREPARING);
                    TvMicManager.INSTANCE.requestTvMic(currentChannelName);
                    break;
                }
                case USABLE: {
                    setTvNRtcVoiceMute(true);
                    TvMicManager.INSTANCE.noNeedMic(currentChannelName);
                    CallManager.INSTANCE.setTvMicState(TvMicState.UNUSABLE);
                    break;
                }
                default:
                    break;
            }
            if (nRtcRoomListener != null) {
                nRtcRoomListener.onVoiceMute();
            }
        } else {
            // Outside a call, TvMicManager's own state decides. Unmuting waits for the MIC_USABLE
            // MQTT message, and the listener is notified only in the two handled states.
            switch (TvMicManager.INSTANCE.getTvMicState()) {
                case UNUSABLE: {
                    TvMicManager.INSTANCE.requestTvMic(currentChannelName);
                }
                if (nRtcRoomListener != null) {
                    nRtcRoomListener.onVoiceMute();
                }
                break;
                case USABLE: {
                    setTvNRtcVoiceMute(true);
                    TvMicManager.INSTANCE.noNeedMic(currentChannelName);
                }
                if (nRtcRoomListener != null) {
                    nRtcRoomListener.onVoiceMute();
                }
                break;
                default:
                    break;
            }
        }
    }

    private void setTvNRtcVoiceMute(boolean mute) {
        // This mutes the engine's stream only and leaves the voiceMute field unchanged, so
        // isVoiceMute can differ from the real stream state.
        nRtcEx.muteRemoteAudioStream(currentTvId, mute);
    }

    private void setTvVoice() {
        // Flips mute and voiceMute together. With voiceMute true the stream is unmuted (mute =
        // false) and voiceMute becomes false, and the reverse also holds.
        nRtcEx.muteRemoteAudioStream(currentTvId, !voiceMute);
        Log.d(TAG, "setTvVoice tvMuted:" + nRtcEx.remoteAudioStreamMuted(currentTvId));
        voiceMute = !voiceMute;
        if (nRtcRoomListener != null) {
            nRtcRoomListener.onVoiceMute();
        }
    }

    public void takeSnapShot() {
        try {
            // Snapshots are allowed only with 50 MB or more free. The engine reports the picture
            // later in onTakeSnapshotResult, and any exception is only printed.
            if (!isStorageOverflow()) {
                UMEventStatistics.event(mContext,UMEventStatistics.EVENT_MONITOR_SNAPSHOT);
                nRtcEx.takeSnapshot(currentTvId);
            } else if (nRtcRoomListener != null) {
                nRtcRoomListener.onTakesnapShotResult(false, REASON_OVERFLOW, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void comcntFun() {
        // Steps the talk feature through CallManager's call state. NO_CALL starts a call,
        // PREPARING cancels it and releases the TV mic, and CALLING ends it and stops local audio
        // capture.
        CallState callState = CallManager.INSTANCE.getCallState();
        switch (callState) {
            case NO_CALL: {
                CallManager.INSTANCE.callTvStart(currentChannelName);
                if (nRtcRoomListener != null) {
                    nRtcRoomListener.onComcntResult(false);
                    nRtcRoomListener.onVoiceMute();
                }
                break;
            }
            case PREPARING: {
                CallManager.INSTANCE.callTvOver();
                TvMicManager.INSTANCE.noNeedMic(currentChannelName);
                if (nRtcRoomListener != null) {
                    nRtcRoomListener.onComcntResult(false);
                    nRtcRoomListener.onVoiceMute();
                }
                break;
            }
            case CALLING: {
                CallManager.INSTANCE.callTvOver();
                // When the TV mic state is UNUSABLE, the TV's audio is muted again and the mic
                // released, so ending a talk does not leave the TV audible.
                if (TvMicManager.INSTANCE.getTvMicState() == TvMicState.UNUSABLE) {
                    setTvNRtcVoiceMute(true);
                    TvMicManager.INSTANCE.noNeedMic(currentChannelName);
                }
                stopAudioRecord();
                if (nRtcRoomListener != null) {
                    nRtcRoomListener.onVoiceMute();
                    nRtcRoomListener.onComcntResult(true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Toggles recording. Only starting goes through the storage check, so under 50 MB free a
     * start only reports REASON_OVERFLOW to the listener; a running recording always stops.
     */
    public void videoRecordFun() {
        try {
            if (videoRecording || !isStorageOverflow()) {
                if (videoRecording) {
                    int code = nRtcEx.stopAVRecording(currentTvId);
                    Log.d(TAG, "stop video record:" + code + " currentTvId:" + currentTvId);
                    myHandle.removeMessages(VIDEORECORD_TIMER);
                    videoRecording = false;
                } else {
                    // A new start clears the confirmation flag and the seconds counter.
                    // onAVRecordingStart later sets the flag when the TV's recording really
                    // begins.
                    isVideoRecordStart = false;
                    UMEventStatistics.event(mContext,UMEventStatistics.EVENT_MONITOR_VIDEO_RECORD);
                    videoRecordTime = 0;
                    int code = nRtcEx.startAVRecording(currentTvId);
                    Log.d(TAG, "start video record:" + code + " currentTvId:" + currentTvId);
                    // Only result code 0 counts as started. On any other code no timer runs and
                    // the listener is not called.
                    videoRecording = code == 0;

                    if (videoRecording) {
                        myHandle.sendEmptyMessage(VIDEORECORD_TIMER);
                    }
                    // A new list on each start attempt means segments from an earlier recording
                    // are never merged into this one. A merge thread already running keeps its own
                    // copy.
                    pathVideoRecord = new ArrayList<>();
                    if (nRtcRoomListener != null && videoRecording) {
                        nRtcRoomListener.onVideoRecordResult(true, REASON_VIDEO_START);
                    }
                }
            } else if (nRtcRoomListener != null) {
                nRtcRoomListener.onVideoRecordResult(false, REASON_OVERFLOW);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isAudioStartRecording() {
        return audioStartRecording;
    }

    public void setRemoteVideoRender(IVideoRender remoteVideoRender) {
        try {
            // The renderer is bound to the current TV id, so it should be set after setDevice or
            // changeDevice has chosen the TV. Exceptions are only printed.
            nRtcEx.setupRemoteVideoRenderer(remoteVideoRender, currentTvId, 0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMicrophoneMute(boolean microphoneMute) {
        // Unmuting starts the talk counter without resetting it. Muting resets it to zero and
        // cancels its ticks.
        nRtcEx.setMicrophoneMute(microphoneMute);
        if (!microphoneMute) {
            myHandle.sendEmptyMessage(COMMUNICATION_TIMER);
        } else {
            communicationTime = 0;
            myHandle.removeMessages(COMMUNICATION_TIMER);
            myHandle.sendEmptyMessage(SHOW_STOP_COMCNT);
        }
    }

    private void initializeEngine(Context context) {
        // Configures the new engine for multi-user mode, role 0, FPS reports and external audio
        // capture, and sets captured volume to 300. If creation throws, the error is only printed
        // and nRtcEx is not replaced.
        currentTvInChannel = false;
        voiceMute = true;
        final EngineConfig.Builder engineBuilder = new EngineConfig.Builder();
        try {
            nRtcEx = (NRtcEx) NRtc.create(context, context.getString(R.string.app_key), null, engineBuilder.build(), mNRtcCallback);
            NRtcParameters parameters = new NRtcParameters();
            parameters.setBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
            parameters.setInteger(NRtcParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 0);
            parameters.setBoolean(NRtcParameters.KEY_VIDEO_ROTATE_IN_RENDING, false);
            parameters.setBoolean(NRtcParameters.KEY_VIDEO_FPS_REPORTED, true);
            nRtcEx.setParameter(NRtcParameters.KEY_AUDIO_ADJUST_CAPTURED_SIGNAL_VOLUME, 300);
            nRtcEx.setParameter(NRtcParameters.KEY_AUDIO_EXTERNAL_CAPTURE, true);
            nRtcEx.setParameters(parameters);
            Log.d(TAG, "initializeEngine: create Yes!");
        } catch (Exception e) {
            e.printStackTrace();
        }
        setUpVideoConfig();
    }

    private void setUpVideoConfig() {
        // Video is enabled while the local microphone starts muted, and playback and capture
        // volume are both set to 300. setMicrophoneMute(false) is needed before local audio is
        // sent.
        nRtcEx.enableVideo();
        nRtcEx.setMicrophoneMute(true);
        nRtcEx.setChannelProfile(0);
        nRtcEx.setParameter(NRtcParameters.KEY_AUDIO_ADJUST_PLAYBACK_SIGNAL_VOLUME, 300);
        nRtcEx.setParameter(NRtcParameters.KEY_AUDIO_ADJUST_CAPTURED_SIGNAL_VOLUME, 300);
        nRtcEx.setVideoQualityStrategy(1);
        nRtcEx.setParameter(NRtcParameters.KEY_VIDEO_QUALITY, 5);
        nRtcEx.setAutoPublish(true, true);
    }

    private void checkTvOfflineReason() {
        // This is the common give-up path for the join timeout, long video loss, the delayed
        // offline check, lost permission and MQTT errors. It toasts only when no listener is set,
        // leaves, and tells the listener to show why the TV is offline.
        toastMonitorException();
        leaveChannel();
        currentTvInChannel = false;
        if (nRtcRoomListener != null) {
            nRtcRoomListener.onTvOfflineReason();
        }
    }

    public void hideMonitoringView() {
        showFloatView = false;
        // This depends on FloatViewService being bound through handleEnterApp.
        floatViewBinder.hideFloatView();
    }

    public void showMonitoringView() {
        // The window is never shown over LoadActivity or PhotoDetailActivity. Without overlay
        // permission, a dialog is shown on the current activity instead, if there is one.
        Activity currentActivity = NrtcActivityManager.INSTANCE.getCurrentActivity();
        if (currentActivity instanceof LoadActivity
                || currentActivity instanceof PhotoDetailActivity) {
            return;
        }

        // With overlay permission the floating window is shown right away, and the dialog below is
        // skipped.
        if (Util.commonROMPermissionCheck(mContext)) {
            showFloatView = true;
            floatViewBinder.showFloatView();
            return;
        }

        if (currentActivity != null) {
            new CommonDialog(currentActivity)
                    .setMessage(ResourceUtil.INSTANCE.getString(R.string.permission_floatview_request))
                    .setDialogCancelable(true)
                    .setNegativeClickListener(dialog -> {
                        dialog.dismiss();
                        return null;
                    })
                    .setPositiveClickListener(dialog -> {
                        Log.d(TAG, "commonDialog invoke: ");
                        dialog.dismiss();

                        try {
                            // FLAG_ACTIVITY_NEW_TASK is required because this starts the overlay
                            // settings screen from mContext and not from an Activity.
                            mContext.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mContext.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Exception:" + e.getMessage());
                        }
                        return null;
                    }).show();
        }
    }


    private boolean isStorageOverflow() {
        // Free space is measured in whole megabytes with integer division. Unmounted external
        // storage counts as 0 MB.
        long availableSize = 0;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(sdcardDir.getPath());
            long availableBytes = statFs.getAvailableBytes();
            availableSize = availableBytes / 1024 / 1024;
        }
        Log.d(TAG, "isStorageOverflow:" + availableSize);
        // Storage counts as full under 50 MB. For example, 52 428 799 bytes becomes 49 MB, which
        // is full, while 52 428 800 bytes becomes 50 MB, which is not.
        return availableSize < 50;
    }

    @Subscribe
    public void onEvent(RefreshDeviceEvent event) {
        // This runs on the thread that posted the event. After a device-list refresh while logged
        // in, a device is chosen if none was. Otherwise the admin, permission, TV switch and
        // pending join are checked again. Logging out leaves the channel and clears the device.
        if (DataCache.INSTANCE.isLogin()) {
            if (currentChannelName == null) {
                if (DataCache.INSTANCE.getDeviceList() == null || DataCache.INSTANCE.getDeviceList().size() == 0) {
                    return;
                }
                // The last used TV is chosen if it is still in the list, or else the first one.
                // The list was just checked to be non-empty, so getCurrentTv cannot return null
                // here.
                setDevice(getCurrentTv(Util.loadLastTvSn(mContext)));
            } else {
                if (currentAdmin == null) {
                    getAdmin(currentChannelName);
                }
                checkUserAuth();
                checkTvSwitch();
                checkJoinChannel();
            }
        } else {
            // On logout the channel is left and currentChannelName is cleared, so the next login
            // picks a device again.
            if (myselfInChannel) {
                Log.d(TAG, "onEvent user logout: leaveChannel");
                leaveChannel();
            }
            currentChannelName = null;
        }
    }

    private void onTvMicConflict() {
        // Stops the talk capture, mutes the TV's audio if it was audible, and shows the conflict
        // toast only while the TV is streaming.
        if (isAudioStartRecording()) {
            stopAudioRecord();
            if (nRtcRoomListener != null) {
                nRtcRoomListener.onComcntResult(false);
            }
        }
        if (!isVoiceMute()) {
            setTvVoice();
        }

        if (currentTvInChannel) {
            toast(mContext.getResources().getString(R.string.exception_mic_conflict));
        }
    }

    private void checkJoinChannel() {
        // This acts only in the foreground on a join attempt still waiting for the TV. If every
        // condition still holds, it joins when not in a channel. If any condition now fails, it
        // stops waiting and takes the offline path.
        if (isForeground) {
            if (preparing) {
                if (currentUserPermitted && !currentTvSwitchOff && !myselfUnbind && currentChannelName != null) {
                    Log.d(TAG, "checkJoinChannel: all right");
                    if (!myselfInChannel) {
                        Log.d(TAG, "checkJoinChannel: joinChannel");
                        joinChannel();
                    } else if (!currentTvInChannel) {
                        pushMessage(currentChannelName);
                    }
                } else {
                    preparing = false;
                    myHandle.removeMessages(CHECK_TV_SWITCH);
                    checkTvOfflineReason();
                }
            }
        }
    }

    public void retry() {
        // Starts the 30-second wait again and restarts DeviceManager, but does not join by itself.
        // The join follows from a later device refresh through checkJoinChannel.
        preparing = true;
        cameraConflict = false;
        cameraClosed = false;
        myHandle.sendEmptyMessageDelayed(CHECK_TV_SWITCH, tryDelay);
        if (nRtcRoomListener != null) {
            nRtcRoomListener.onPrepareConnect();
        }
        DeviceManager.INSTANCE.start();
    }

    private void reset() {
    }

    private void checkTvSwitch() {
        // This brings currentTvSwitchOff in line with the refreshed device list. Switching off
        // leaves the channel and notifies the listener. Switching on only clears the flag. If the
        // serial is not in the list, nothing changes.
        for (TvEntity device : DataCache.INSTANCE.getDeviceList()) {
            if (device.getSn().equals(currentChannelName)) {
                if (device.isTvOpenPermission()) {
                    if (!currentTvSwitchOff) {

                    } else {
                        currentTvSwitchOff = false;
                        tvSwitchOn();
                    }
                } else {
                    if (!currentTvSwitchOff) {
                        currentTvSwitchOff = true;
                        leaveChannel();
                        if (nRtcRoomListener != null) {
                            nRtcRoomListener.onTvOfflineReason();
                        }
                    }
                }
                return;
            }
        }
        Log.d(TAG, "checkTvSwitch:未能找到");
    }

    private void tvSwitchOn() {
    }

    private void checkUserAuth() {
        // Reads permission from the refreshed list. Finding the device clears a previous unbind,
        // and an admin counts as permitted even without isPermitted. If the serial is missing, the
        // user is treated as unbound.
        for (TvEntity device : DataCache.INSTANCE.getDeviceList()) {
            if (device.getSn().equals(currentChannelName)) {
                Log.d("refreshDevice", "checkUserAuth: 找到当前一个设备");
                if (myselfUnbind) {
                    userBind();
                }
                // Losing permission leaves the channel only when in one, but currentUserPermitted
                // is updated even when not in a channel.
                if (!device.isPermitted() && !device.isAdmin()) {
                    if (!device.isPermitted()) {
                        if (myselfInChannel) {
                            toastMonitorException();
                            Log.d(TAG, "userPermitted not: leaveChannel");
                            leaveChannel();
                            if (nRtcRoomListener != null) {
                                nRtcRoomListener.userNotPermitted();
                            }
                        }
                        if (currentUserPermitted) {
                            userPermitted(false);
                        }
                    }
                } else {
                    if (!currentUserPermitted) {
                        userPermitted(true);
                    }
                }
                return;
            }
        }
        Log.d(TAG, "checkUserAuth:用户被解绑");
        // The leave is requested even when not in a channel, and userUnbind runs only on the first
        // missing result.
        leaveChannel();
        if (!myselfUnbind) {
            Log.d(TAG, "checkUserAuth handle UserUnbind");
            userUnbind();
        }
    }

    private void userBind() {
        myselfUnbind = false;
    }

    private void userPermitted(boolean hasAuth) {
        currentUserPermitted = hasAuth;
        Log.d(TAG, "userPermitted:" + currentUserPermitted);
    }

    private void userUnbind() {
        // Marks the user as unbound and leaves any channel with a toast, then tells the listener.
        myselfUnbind = true;
        if (myselfInChannel) {
            toastMonitorException();
            Log.d(TAG, "userUnbind NRtcInstance:leaveChannel");
            leaveChannel();
        }
        // With an empty device list, the channel is forgotten so that the next refresh or
        // foreground entry can pick a device through setDevice.
        if (DataCache.INSTANCE.getDeviceList() != null) {
            if (DataCache.INSTANCE.getDeviceList().isEmpty()) {
                currentChannelName = null;
            }
        }

        if (nRtcRoomListener != null) {
            nRtcRoomListener.onUserUnbind();
        }
    }

    public boolean isCurrentUserPermitted() {
        return currentUserPermitted;
    }

    public String getCurrentAdmin() {
        // Until an admin request succeeds, a localized failure text is returned in place of null.
        if (currentAdmin == null) {
            return ResourceUtil.INSTANCE.getString(R.string.get_admin_fail);
        }
        return currentAdmin;
    }

    public String getCurrentTvName() {
        return currentTvName;
    }

    public boolean isShowFloatView() {
        return showFloatView;
    }

    public void handleExitApp(boolean isForeground) {
        // Teardown happens unless the app is really in the foreground and the caller also says so.
        // It unbinds the float service, stops DeviceManager, unregisters the receivers and
        // EventBus, saves the TV, clears all timers, stops recording and talk capture, and leaves.
        boolean inForeground = false;
        if (!Util.isBackground(mContext) && isForeground) {
            inForeground = true;
        }
        Log.d(TAG, "handleExitApp inForeground:" + inForeground);
        if (!inForeground) {
            if (haveBindService) {
                mContext.unbindService(serviceConnection);
                haveBindService = false;
            }
            if (!DeviceManager.INSTANCE.isFinish()) {
                DeviceManager.INSTANCE.finish();
            }
            try {
                // unregisterReceiver throws for a receiver that is not registered. Catching the
                // exception lets teardown go on when handleEnterApp never ran.
                mContext.unregisterReceiver(networkReceiver);
                mContext.unregisterReceiver(homeKeyReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }

            // The current serial is saved so that a later setDevice through getCurrentTv can
            // reopen the same TV.
            Util.saveLastTv(nRtcInstance.currentChannelName, mContext);
            removeHandleMsg();
            this.isForeground = false;
            // The engine's recording is stopped directly, and the flag is cleared just below. The
            // completion callback will then see the flag false and save the file.
            if (videoRecording) {
                int code = nRtcEx.stopAVRecording(currentTvId);
                Log.d(TAG, "stop video record:" + code + " currentTvId:" + currentTvId);
            }

            if (isAudioStartRecording()) {
                stopAudioRecord();
            }
            this.videoRecording = false;
            myHandle.removeMessages(VIDEORECORD_TIMER);
            Log.d(TAG, "handleExitApp: leaveChannel");
            leaveChannel();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttEvent(MQTTEvent event) {
        // Delivered on the main thread and ignored in the background. Camera errors cancel both
        // timeouts, stop preparing and leave, and the camera flags make them notify only once.
        // MIC_USABLE unmutes the TV audio and may start a call, and MIC_CONFLICT ends one.
        if (isForeground) {
            Log.d(TAG, "onMqttEvent:" + event.getMessage());
            if (event.getMessage().equals(ERROR_CAMERA_CLOSED)) {
                Log.d(TAG, "onMqttEvent error camera closed " + "cameraClosed:" + cameraClosed);
                myHandle.removeMessages(CHECK_TV_SWITCH);
                myHandle.removeMessages(CHECK_TV_OFFLINE);
                preparing = false;
                leaveChannel();
                // The toast and callback happen only the first time, while cameraClosed is still
                // false. A repeat of the message only leaves again.
                if (nRtcRoomListener != null && !cameraClosed) {
                    Log.d(TAG, "onMqttEvent cameraClosed :all right ");
                    nRtcRoomListener.onCameraClosed();
                }
                if (!cameraClosed) {
                    toastMonitorException();
                }
                cameraClosed = true;
            } else if (event.getMessage().equals(ERROR_CAMERA_CONFLICT)) {
                myHandle.removeMessages(CHECK_TV_SWITCH);
                myHandle.removeMessages(CHECK_TV_OFFLINE);
                leaveChannel();
                preparing = false;
                Log.d(TAG, "onMqttEvent:ERROR_CAMERA_CONFLICT");
                if (nRtcRoomListener != null && !cameraConflict) {
                    nRtcRoomListener.onCameraConflict();
                }
                if (!cameraConflict) toastMonitorException();
                cameraConflict = true;
            } else if (event.getMessage().equals(CAMERA_USABLE)) {
                // A usable camera clears both flags, so the next closed or conflict message is
                // reported again.
                cameraClosed = false;
                cameraConflict = false;
            } else if (event.getMessage().equals(MIC_USABLE)) {
                // A call waiting for the mic becomes CALLING, starts local capture and unmutes the
                // TV. The CALLING check just below then also matches and unmutes again.
                if (CallManager.INSTANCE.getCallState() == CallState.PREPARING) {
                    CallManager.INSTANCE.setCallState(CallState.CALLING);
                    CallManager.INSTANCE.setTvMicState(TvMicState.USABLE);
                    startAudioRecord();
                    setTvNRtcVoiceMute(false);
                    if (nRtcRoomListener != null) {
                        nRtcRoomListener.onComcntResult(false);
                        nRtcRoomListener.onVoiceMute();
                    }
                }
                if (CallManager.INSTANCE.getCallState() == CallState.CALLING) {
                    CallManager.INSTANCE.setTvMicState(TvMicState.USABLE);
                    setTvNRtcVoiceMute(false);
                }

                // A mic request made outside a call (see setVoice) ends here. The TV's audio
                // becomes audible and the TvMicManager state resets.
                if (TvMicManager.INSTANCE.getTvMicState() == TvMicState.PREPARING) {
                    TvMicManager.INSTANCE.resetMicState();
                    setTvNRtcVoiceMute(false);
                }

                if (nRtcRoomListener != null) {
                    nRtcRoomListener.onVoiceMute();
                }
            } else if (event.getMessage().equals(MIC_CONFLICT)) {
                // The toast appears only when a call was ended and TvMicManager also held or
                // awaited the mic. An UNUSABLE TvMicManager state cancels it.
                boolean showToast = false;
                if (CallManager.INSTANCE.getCallState() != CallState.NO_CALL) {
                    CallManager.INSTANCE.setCallState(CallState.NO_CALL);
                    stopAudioRecord();
                    if (nRtcRoomListener != null) {
                        nRtcRoomListener.onComcntResult(false);
                        nRtcRoomListener.onVoiceMute();
                    }
                    showToast = true;
                }
                if (TvMicManager.INSTANCE.getTvMicState() != TvMicState.UNUSABLE) {
                    TvMicManager.INSTANCE.resetMicState();
                    if (nRtcRoomListener != null) {
                        nRtcRoomListener.onVoiceMute();
                    }
                } else {
                    showToast = false;
                }
                if (showToast) {
                    toast(ResourceUtil.INSTANCE.getString(R.string.exception_mic_conflict));
                }
            } else if (event.getMessage().equals(ERROR_OTHER)) {
                preparing = false;
                checkTvOfflineReason();
            }
        }
    }

    private void removeHandleMsg() {
        // Removes every scheduled handler message, so no timeout, counter or queued join fires
        // after leaving the foreground.
        myHandle.removeMessages(CHECK_TV_SWITCH);
        myHandle.removeMessages(CHECK_TV_OFFLINE);
        myHandle.removeMessages(VIDEORECORD_TIMER);
        myHandle.removeMessages(COMMUNICATION_TIMER);
        myHandle.removeMessages(JOIN_CHANNEL);
    }

    public void handleEnterApp() {
        // Runs only on the change into the foreground. It restarts DeviceManager, binds
        // FloatViewService (BIND_AUTO_CREATE creates it), registers EventBus and both receivers,
        // and then joins or picks a device.
        if (!isForeground) {
            Log.d(TAG, "handleEnterApp: ");
            isForeground = true;
            if (DeviceManager.INSTANCE.isFinish()) {
                DeviceManager.INSTANCE.start();
            }

            // 开启浮窗服务
            if (mContext.bindService(new Intent(mContext, FloatViewService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
                // The flag is set only on a successful bind, so handleExitApp never unbinds a
                // connection that was not made.
                haveBindService = true;
            }

            // 重新注册eventBus
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            // 查询网络状态
            Intent intent = mContext.registerReceiver(networkReceiver, intentFilter);
            mContext.registerReceiver(homeKeyReceiver, intentFilter);
            // For CONNECTIVITY_ACTION, registerReceiver returns the last sticky broadcast, and its
            // action is only logged here.
            Log.d(TAG, "handleEnterApp: " + intent.getAction());

            if (CommonUtil.INSTANCE.isNetworkAvailable(mContext)) {
                // A join happens only when allowed and no join attempt is already waiting. With no
                // device chosen, the last used or first TV is set up instead, provided the list is
                // non-empty.
                if (currentUserPermitted && !currentTvSwitchOff && !myselfUnbind && !preparing && currentChannelName != null) {
                    Log.d(TAG, "handleEnterApp: joinChannel");
                    joinChannel();
                } else if (currentChannelName == null) {
                    if (DataCache.INSTANCE.getDeviceList() == null || DataCache.INSTANCE.getDeviceList().size() == 0) {
                        return;
                    }
                    setDevice(getCurrentTv(Util.loadLastTvSn(mContext)));
                }
            }
        }
    }

    /**
     * This is an inner class so that it can update netAvailable and reach the listener directly.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The close-system-dialogs broadcast shares the same filter, and this check ignores
            // it.
            if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (CommonUtil.INSTANCE.isNetworkAvailable(context)) {
                    netAvailable = true;
                    Log.d(TAG, "onReceive:net worked");
                    if (DeviceManager.INSTANCE.isFinish()) {
                        DeviceManager.INSTANCE.start();
                    }
                    if (nRtcRoomListener != null) {
                        nRtcRoomListener.onNetConnect();
                    }
                    MqttManager.INSTANCE.reconnect();
                } else {
                    Log.d(TAG, "onReceive:net not worked");
                    if (!DeviceManager.INSTANCE.isFinish()) {
                        DeviceManager.INSTANCE.finish();
                    }
                    if (nRtcRoomListener != null) {
                        // The listener gets the state from before the loss, so only the first loss
                        // after being online passes true. netAvailable is updated only after the
                        // listener has been told.
                        nRtcRoomListener.onNetDisconnect(netAvailable);
                    }
                    netAvailable = false;
                }
            }
        }
    }

    private void startAudioRecord() {
        Log.d(TAG, "startAudioRecord:");
        // The counter, flag and one-second timer are changed only when the audio source reports a
        // successful start.
        if (audioSource.startRecording(1, 32000, 2, null)) {
            communicationTime = 0;
            audioStartRecording = true;
            myHandle.sendEmptyMessage(COMMUNICATION_TIMER);
        }
    }

    private void stopAudioRecord() {
        // The talk duration is reported before capture stops. communicationTime is reset only by
        // the next start or mute.
        UMEventStatistics.eventCommunicateDuration(mContext, communicationTime);
        audioSource.stopRecording();
        audioStartRecording = false;
        myHandle.removeMessages(COMMUNICATION_TIMER);
    }

    private TvEntity getCurrentTv(String lastTvSn) {
        // Returns null only for a missing or empty device list. A null serial, or one that is no
        // longer listed, falls back to the first device.
        if (DataCache.INSTANCE.getDeviceList() == null || DataCache.INSTANCE.getDeviceList().size() == 0) {
            return null;
        }
        if (lastTvSn == null) {
            return DataCache.INSTANCE.getDeviceList().get(0);
        }
        for (TvEntity entity : DataCache.INSTANCE.getDeviceList()) {
            if (entity.getSn().equals(lastTvSn)) {
                return entity;
            }
        }
        return DataCache.INSTANCE.getDeviceList().get(0);
    }

    private void toastMonitorException() {
        // The current activity is cast to BaseActivity for its toast method.
        BaseActivity activity = (BaseActivity) NrtcActivityManager.INSTANCE.getCurrentActivity();
        // When a listener is set, its screen shows the state itself, so no toast is shown.
        if (nRtcRoomListener != null) {
            return;
        }
        if (activity != null && !(activity instanceof LoadActivity)) {
            Log.d(TAG, "userUnbind: showDialog");
            activity.toast(ResourceUtil.INSTANCE.getString(R.string.monitor_exception));
        }
    }

    private void toast(String msg) {
        // Unlike toastMonitorException, this toast shows even when a listener is set, but never
        // over LoadActivity.
        BaseActivity activity = (BaseActivity) NrtcActivityManager.INSTANCE.getCurrentActivity();
        if (activity != null && !(activity instanceof LoadActivity)) {
            Log.d(TAG, "userUnbind: showDialog");
            activity.toast(msg);
        }

    }

    public boolean isVideoRecordStart() {
        // True only after onAVRecordingStart has confirmed the TV's recording, not just after the
        // start request.
        return isVideoRecordStart;
    }
}
