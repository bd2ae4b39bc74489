/*
 * Runs a live monitoring session on one TV. It joins a real-time audio/video channel whose name
 * matches the TV's serial (sn) and renders the peer with uid 100 as the TV. From there the user
 * can mute that peer's audio, talk back by unmuting the microphone, take snapshots and record
 * video into DCIM/Selnolix. The engine callback object drives most state changes (first frame,
 * peer joining or leaving, recording segments, snapshots), while the main-thread handler myHandle
 * runs per-second timers, short hints and a delayed check that asks the presenter whether the TV
 * is switched on. The presenter answers through the MonitorViewOld methods, a device-list refresh
 * event re-checks whether the user may still watch the current TV, and orientation is driven
 * jointly by the full-screen button, the back key and an orientation sensor listener.
 */
package com.selnolix.securityphone.main.monitor;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnolix.securityphone.R;
import com.selnolix.securityphone.base.BaseActivity;
import com.selnolix.securityphone.entity.event.RefreshDeviceEvent;
import com.selnolix.securityphone.network.entity.TvEntity;
import com.selnolix.securityphone.support.Constants;
import com.selnolix.securityphone.support.DataCache;
import com.selnolix.securityphone.utils.AWMp4ParserHelper;
import com.selnolix.securityphone.utils.PermissionUtil;
import com.selnolix.securityphone.utils.PushTest;
import com.selnolix.securityphone.utils.ResourceUtil;
import com.selnolix.securityphone.utils.Util;
import com.selnolix.securityphone.widget.TitleBar;
import com.selnolix.securityphone.widget.dialog.CommonDialog;
import com.netease.nrtc.sdk.EngineConfig;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallbackEx;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.TextureViewRender;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MonitorActivity extends BaseActivity implements View.OnClickListener, TvTitleItemListener, MonitorViewOld {
    private static final String TAG = "kcq";
    private static final String TAG1 = "MonitorActivity";
    // extra
    public static final String EX_UID = "uid";
    public static final String EX_TVNAME = "tvName";
    public static final String EX_CHANNEL = "channel";
    /**
     * Cached layout params for each orientation. The Potrait set is copied from the inflated
     * layout on the first configuration change, the Land set is built in code during that same
     * call, and both sets are swapped in on every later change.
     */
    ConstraintLayout.LayoutParams lpVideoRecordLand, lpPicCaptureLand;
    ConstraintLayout.LayoutParams lpVoiceSetLand;
    ConstraintLayout.LayoutParams lpComcntLand;
    RelativeLayout.LayoutParams lpIcControlPotrait;
    RelativeLayout.LayoutParams lpIcControlLand;
    ConstraintLayout.LayoutParams lpVideoRecordPotrait;
    ConstraintLayout.LayoutParams lpPicCapturePotrait;
    ConstraintLayout.LayoutParams lpComcntPotrait;
    ConstraintLayout.LayoutParams lpVoiceSetPotrait;
    RelativeLayout.LayoutParams lpTimerPotrait;
    RelativeLayout.LayoutParams lpTimerLand;
    RelativeLayout.LayoutParams lpBarTitlePotrait;
    RelativeLayout.LayoutParams lpBarTitleLand;
    RelativeLayout.LayoutParams lpVideoViewPortrait;
    RelativeLayout.LayoutParams lpVideoViewLand;
    private LinearLayout llPicCapture, llComcnt, llVideoRecord, llVoiceSet, llTimer;
    private ConstraintLayout clIcControl;
    private NRtcEx nRtc;
    /**
     * Seconds of the current recording, advanced by VIDEORECORD_TIMER ticks and reset to 0 each
     * time a recording starts.
     */
    private long videoRecordTime;
    /**
     * Set true only when startAVRecording returned 0. It is cleared on user stop, at the
     * 900-second limit, on low storage and when the TV leaves. onAVRecordingCompletion saves a
     * file only while it is false.
     */
    private boolean videoRecording;
    /**
     * Whether the TV's audio is muted on this phone. joinChannel sets it back to true on every
     * join, and onUserJoined reapplies it once the TV peer appears.
     */
    private boolean voiceMute;
    /**
     * Local uid used to join the channel, taken from the intent, with 1 when the extra is absent.
     */
    private long uid;
    private TextureViewRender remoteVideoView;
    private ImageView icCommunicate, icPicCapture, icVideoRecord, icVoiceSet;
    private TextView tvIcComcnt, tvIcPicCapture, tvIcVoiceSet, tvIcVideoRecord;
    private ImageView ivTitle;
    private TextView tvTvTitle;
    private ImageView icComcntTime, icVideoRecordTime, icComcntNotify, icFullScreen;
    private static final String CHANNEL = "KONKAKONKA0000001505T1A03100";
    private TextView tvComcntTime, tvVideoRecordTime;
    private TextView tvCommunicateStop;
    /**
     * Message codes handled by myHandle; removeHandleMsg clears each of them.
     */
    private static final int COMMUNICATION_TIMER = 1;
    private static final int VIDEORECORD_TIMER = 2;
    private static final int SHOW_STOP_COMCNT = 3;
    private static final int HIDE_STOP_TEXT = 4;
    private static final int NO_VIDEO_REMIND = 5;
    private static final int CHECK_TV_SWITCH = 6;
    private static final int TV_SWITCH_OFF = 7;
    private TitleBar barTitle;
    private long communicationTime;    // 通话时间
    private CommonDialog commonDialog;
    private CommonDialog comcntDialog;
    /**
     * Orientation the screen was last requested or accepted in, shared by the full-screen button,
     * the back key and the sensor listener.
     */
    private boolean mIsLand = false;
    private boolean mClick = false; // 按键全屏事件
    /**
     * mClickLand is false from a tap into landscape until the sensor also reports landscape, and
     * mClickPort likewise for a tap into portrait. The sensor listener reads them to keep a forced
     * orientation while the phone is still held the other way.
     */
    private boolean mClickLand = true;
    private boolean mClickPort = true;
    private String currentTvName;
    private String currentChannelName;
    /**
     * Uid of the peer treated as the TV. Its video is rendered, recorded and snapshotted, and its
     * audio follows voiceMute, while any other peer that joins is muted.
     */
    private static final long TV_CHANNEL_UID = 100;
    private MonitorPresenterOld monitorPresenterOld;
    private TvtitlePopWindow popWindow;
    private OrientationEventListener mOrientationListener; //方向改变的监听器
    /**
     * Segment files the engine reports for the current recording, in arrival order; a new list
     * replaces it at each start.
     */
    private List<String> pathVideoRecord = new ArrayList<>();
    /**
     * DCIM/Selnolix/ on external storage. It ends in a separator so timestamped file names can be
     * appended directly.
     */
    String saveRootPath;
    /**
     * Path for the next media scan, set by scanCopiedFile just before it connects the scanner.
     */
    private String filePath;
    private MediaScannerConnection mediaScannerConnection;
    /**
     * Once connected, the scanner scans filePath, and once that scan finishes it disconnects, so
     * each copied file goes through one connect, scan and disconnect round.
     */
    private MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
        @Override
        public void onMediaScannerConnected() {
            mediaScannerConnection.scanFile(filePath, null);
            Log.d(TAG, "onMediaScannerConnected filePath:" + filePath);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.d(TAG, "onScanCompleted: path:" + path + "uri:" + uri);
            mediaScannerConnection.disconnect();
        }
    };
    /** Hands a copied video or snapshot to the scanner. */
    private final Util.FileCallback scanCopiedFile = new Util.FileCallback() {
        @Override
        public void onCopyFinish(String path) {
            filePath = path;
            mediaScannerConnection.connect();
        }
    };
    private Toast mToast;

    /**
     * Starts the monitor for one TV; initIntent reads the three extras back.
     */
    public static void launch(final Context context, String tvName, long id, String channel) {
        Intent intent = new Intent();
        intent.putExtra(EX_UID, id);
        intent.putExtra(EX_TVNAME, tvName);
        intent.putExtra(EX_CHANNEL, channel);
        intent.setClass(context, MonitorActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);
        llTimer = findViewById(R.id.ll_timer);
        clIcControl = findViewById(R.id.ic_controls);
        llComcnt = findViewById(R.id.linear_comcnt);
        llPicCapture = findViewById(R.id.linear_pic_capture);
        llVideoRecord = findViewById(R.id.linear_video_record);
        llVoiceSet = findViewById(R.id.linear_voice_set);
        tvIcVoiceSet = findViewById(R.id.tv_voice_set);
        tvIcVideoRecord = findViewById(R.id.tv_video_record);
        tvIcPicCapture = findViewById(R.id.tv_pic_capture);
        tvIcComcnt = findViewById(R.id.tv_comcnt);
        remoteVideoView = findViewById(R.id.tv_monitor);
        icCommunicate = findViewById(R.id.ic_comcnt);
        icPicCapture = findViewById(R.id.ic_pic_capture);
        icVideoRecord = findViewById(R.id.ic_video_record);
        icCommunicate.setOnClickListener(this);
        icPicCapture.setOnClickListener(this);
        icVideoRecord.setOnClickListener(this);
        tvComcntTime = findViewById(R.id.tv_comcnt_time);
        icComcntTime = findViewById(R.id.ic_comcnt_time);
        tvVideoRecordTime = findViewById(R.id.tv_video_record_time);
        icVideoRecordTime = findViewById(R.id.ic_video_record_time);
        tvCommunicateStop = findViewById(R.id.tv_stop_comcnt);
        icFullScreen = findViewById(R.id.ic_full_screen_set);
        icVoiceSet = findViewById(R.id.ic_voice_set);
        icComcntNotify = findViewById(R.id.ic_commcnt_notify);
        tvTvTitle = findViewById(R.id.tv_tv_title);
        ivTitle = findViewById(R.id.iv_title);
        barTitle = findViewById(R.id.bar_title);
        ivTitle.setOnClickListener(this);
        icVoiceSet.setOnClickListener(this);
        icFullScreen.setOnClickListener(this);
        tvTvTitle.setOnClickListener(this);
        icComcntNotify.setOnClickListener(this);
        // Lets the screen lock while this window is visible with the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        // Order matters here. initData creates the dialogs, presenter and scanner that the handler
        // and callbacks use, and initIntent fills the channel, name and uid that initUI and
        // startNrtc read. The orientation listener starts last.
        initData();
        initIntent();
        initUI();
        startNrtc();
        startListener();
    }


    private void initData() {
        saveRootPath = Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Selnolix/";
        mediaScannerConnection = new MediaScannerConnection(this, client);
        // The presenter gets the activity's lifecycle. Its answers come back through checkResult
        // and gotTvAdminInfo.
        monitorPresenterOld = new MonitorPresenterOld.MonitorPresenterOldImpl(this, getLifecycle());
        // Shared refresh interval, lowered to 5000 while monitoring; onDestroy sets it back to
        // 15000.
        Constants.INSTANCE.setRefreshTime(5000);
        voiceMute = true;
        comcntDialog = new CommonDialog(this);
        // commonDialog is shared by the no-video, switched-off, no-permission and unbound notices.
        // It cannot be cancelled and its only button finishes the activity, so each of those
        // notices ends the session once acknowledged.
        commonDialog = new CommonDialog(this);
        commonDialog.setCancelable(false);
        commonDialog.hideNegativeButton().setTitle(ResourceUtil.INSTANCE.getString(R.string.notify)).setPositiveClickListener(new Function1<Dialog, Unit>() {
            @Override
            public Unit invoke(Dialog dialog) {
                finish();
                return null;
            }
        });
        communicationTime = 0;
        videoRecordTime = 0;
        // Guarded so the same subscriber is not registered twice; onStop unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void initIntent() {
        Intent intent = getIntent();
        currentChannelName = intent.getStringExtra(EX_CHANNEL);
        currentTvName = intent.getStringExtra(EX_TVNAME);
        uid = intent.getLongExtra(EX_UID, 1);

    }

    private void initUI() {
        tvTvTitle.setText(currentTvName);
        barTitle.setOnClickListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                onBackPressed();
                return null;
            }
        });
        // The TV picker lists only devices other than the current one, so with a single device
        // there is nothing to pick and the arrow is disabled.
        if (DataCache.INSTANCE.getDeviceList().size() == 1) {
            ivTitle.setEnabled(false);
        } else {
            ivTitle.setEnabled(true);
        }
    }

    private void startNrtc() {
        initEngineAndJoinChannel();

    }

    /**
     * Each step uses nRtc, so the engine must be created first, then configured, then joined.
     */
    private void initEngineAndJoinChannel() {
        initializeEngine();
        setUpVideoConfig();
        joinChannel();
    }

    private void initializeEngine() {
        EngineConfig.Builder builder = new EngineConfig.Builder();
        try {
            // Engine events go to mNRtcCallback. If creation throws, the exception is only printed
            // and setup carries on.
            nRtc = (NRtcEx) NRtc.create(this, getString(
                    R.string.app_key), null, builder.build(), mNRtcCallback);
            NRtcParameters parameters = new NRtcParameters();
            // Multi-user session mode with user role 0, and no rotation applied while rendering.
            parameters.setBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
            parameters.setInteger(NRtcParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 0);
            parameters.setBoolean(NRtcParameters.KEY_VIDEO_ROTATE_IN_RENDING, false);
            nRtc.setParameters(parameters);
            Log.d(TAG, "initializeEngine: create Yes!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpVideoConfig() {
        // Recording always starts off after (re)configuration; the engine records only after
        // startAVRecording succeeds.
        videoRecording = false;
        nRtc.enableVideo();
        // 本端设置加入channel后不发送音视频 无静音模式
        nRtc.setMicrophoneMute(true);
        // 通信场景
        nRtc.setChannelProfile(0);
        nRtc.setParameter(NRtcParameters.KEY_AUDIO_ADJUST_PLAYBACK_SIGNAL_VOLUME, 300);
        nRtc.setParameter(NRtcParameters.KEY_AUDIO_ADJUST_CAPTURED_SIGNAL_VOLUME, 300);
        // 1v1视频通话为默认分辨率低码率
        nRtc.setVideoQualityStrategy(1);
        // 设置成1v1默认低码率
        nRtc.setParameter(NRtcParameters.KEY_VIDEO_QUALITY, 5);
        // 自动发布 自动订阅
        nRtc.setAutoPublish(true, true);

    }

    public void joinChannel() {
        // Runs before every join, including after switching TV, with the channel about to be
        // joined.
        PushTest.postCall(currentChannelName);

        // The loading dialog stays up until the first frame. CHECK_TV_SWITCH fires after 20 s (20
        // * 1000 ms) unless onFirstVideoFrameAvailable or onFirstVideoFrameRendered removes it
        // first, and it then asks the presenter whether the TV is on.
        showLoading(ResourceUtil.INSTANCE.getString(R.string.msg_load_video), true, false);
        myHandle.sendEmptyMessageDelayed(CHECK_TV_SWITCH, 20 * 1000);
        // Every join starts with the TV's audio muted, so after a TV switch the user must unmute
        // again. The icon is refreshed to match.
        voiceMute = true;
        nRtc.muteRemoteAudioStream(TV_CHANNEL_UID, true);
        refreshIcVoice();
        nRtc.joinChannel(null, currentChannelName, uid);
        Log.d(TAG, "channel:" + currentChannelName + ",uid:" + uid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // The engine is released, pending messages are dropped so no timer touches views after
        // destruction, and the sensor listener is stopped.
        nRtc.dispose();
        removeHandleMsg();
        mOrientationListener.disable();
        Constants.INSTANCE.setRefreshTime(15000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_video_record:
                onVideoRecordClick();
                break;
            case R.id.ic_pic_capture:
                onPicCaptureClick();
                break;
            case R.id.ic_comcnt:
                onCommunicateClick();
                break;
            // Both the title text and its arrow open the picker, anchored to the title text.
            case R.id.tv_tv_title:
            case R.id.iv_title:
                onTvTitleClick(tvTvTitle);
                break;
            case R.id.ic_full_screen_set:
                onFullScreenClick();
                break;
            case R.id.ic_voice_set:
                onVoiceSetClick();
                break;
            case R.id.ic_commcnt_notify:
                comcntNotifyDialog();
                break;
        }
    }

    private void onVideoRecordClick() {
        Log.d("AVRecord", "onVideoRecordClick:" + videoRecording);

        // Recording needs storage write permission first. When the request is refused, nothing
        // happens.
        PermissionUtil.INSTANCE.checkPermissionAndDoSomething(this, getString(R.string.permission_request),
                getString(R.string.storage), Manifest.permission.WRITE_EXTERNAL_STORAGE, new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean granted) {
                        if (granted) {
                            videoRecordFun();
                        }
                        return null;
                    }
                });
    }

    private void videoRecordFun() {
        // The storage check applies to starting only; a running recording can always be stopped.
        if (videoRecording || !isStorageOverflow()) {
            if (!videoRecording) {
                // A return value of 0 counts as started. Any other value leaves videoRecording
                // false, so refreshIcVideoRecord keeps the not-recording state.
                videoRecording = nRtc.startAVRecording(TV_CHANNEL_UID) == 0;
                // A fresh list, so the file saved for this recording gathers only its own
                // segments.
                pathVideoRecord = new ArrayList<>();
            } else {
                // Stopping does not save here. The engine later calls onAVRecordingCompletion,
                // which sees videoRecording false and writes the file.
                Log.d(TAG, "stop video record:" + nRtc.stopAVRecording(TV_CHANNEL_UID));
                videoRecording = false;
            }
            refreshIcVideoRecord();
        } else {
            toast(getString(R.string.storage_overflow));
        }

    }

    /**
     * Keeps the record button, its label and the timer row in step with videoRecording. On start
     * it resets the counter and sends the first tick at once, so the counter reads 1 right after
     * starting.
     */
    private void refreshIcVideoRecord() {
        if (videoRecording) {
            showToast(getString(R.string.video_record_start));
            tvIcVideoRecord.setText(R.string.stop_video_record);
            icVideoRecord.setBackgroundResource(R.drawable.ic_video_record_stop_selector);
            icVideoRecordTime.setVisibility(View.VISIBLE);
            tvVideoRecordTime.setVisibility(View.VISIBLE);
            videoRecordTime = 0;
            myHandle.sendEmptyMessage(VIDEORECORD_TIMER);
        } else {
            tvIcVideoRecord.setText(R.string.video_record);
            icVideoRecord.setBackgroundResource(R.drawable.ic_video_record_selector);
            icVideoRecordTime.setVisibility(View.GONE);
            tvVideoRecordTime.setVisibility(View.GONE);
            myHandle.removeMessages(VIDEORECORD_TIMER);
        }

    }

    private void onCommunicateClick() {
        // First-use guard. Until IS_FIRST_COMCNT is saved as true, talk starts only through the
        // dialog's "use" (negative) button, which saves the flag. The "back" (positive) button
        // only closes the dialog.
        if (!Util.loadsharedboolean(Util.IS_FIRST_COMCNT, this, false)) {
            // A new dialog on each first-use tap, replacing the instance that comcntNotifyDialog
            // reuses.
            comcntDialog = new CommonDialog(this);
            comcntDialog.setNegativeText(ResourceUtil.INSTANCE.getString(R.string.use_comcnt))
                    .setPositiveText(ResourceUtil.INSTANCE.getString(R.string.back)).setTitle(ResourceUtil.INSTANCE.getString(R.string.comcnt_remind)).setMessage(ResourceUtil.INSTANCE.getString(R.string.msg_comcnt)).setPositiveClickListener(new Function1<Dialog, Unit>() {
                @Override
                public Unit invoke(Dialog dialog) {
                    dialog.dismiss();
                    return null;
                }
            }).setNegativeClickListener(new Function1<Dialog, Unit>() {
                @Override
                public Unit invoke(Dialog dialog) {
                    Util.saveshareddata(Util.IS_FIRST_COMCNT, true, getApplicationContext());
                    dialog.dismiss();
                    communicateFunction();
                    return null;
                }
            }).show();
        } else {
            communicateFunction();
        }
    }

    private void communicateFunction() {
        // The engine's microphone mute state is the only record of talk mode. Muted means not
        // talking, so each call switches between the two.
        if (nRtc.isMicrophoneMute()) {
            nRtc.setMicrophoneMute(false);
            icCommunicate.setBackgroundResource(R.drawable.ic_comcnt_stop_selector);
            tvIcComcnt.setText(R.string.stop_comcnt);
            icComcntTime.setVisibility(View.VISIBLE);
            tvComcntTime.setVisibility(View.VISIBLE);
            // Starts the per-second talk counter; the handler reschedules it every 1000 ms.
            myHandle.sendEmptyMessage(COMMUNICATION_TIMER);
        } else {
            icComcntTime.setVisibility(View.GONE);
            tvComcntTime.setVisibility(View.GONE);
            // The counter restarts at zero for the next talk, and SHOW_STOP_COMCNT shows the
            // stopped hint for 1.5 s.
            communicationTime = 0;
            myHandle.removeMessages(COMMUNICATION_TIMER);
            myHandle.sendEmptyMessage(SHOW_STOP_COMCNT);
            nRtc.setMicrophoneMute(true);
            icCommunicate.setBackgroundResource(R.drawable.ic_comcnt_selector);
            tvIcComcnt.setText(R.string.comcnt);
        }
    }

    /**
     * 通信提醒对话框
     */
    private void comcntNotifyDialog() {
        // Reuses comcntDialog and overwrites its title, message and button. The negative button is
        // hidden so only the acknowledgement remains.
        comcntDialog.setTitle(ResourceUtil.INSTANCE.getString(R.string.notify)).setMessage(ResourceUtil.INSTANCE.getString(R.string.msg_comcnt_notify)).hideNegativeButton().setPositiveClickListener(new Function1<Dialog, Unit>() {
            @Override
            public Unit invoke(Dialog dialog) {
                dialog.dismiss();
                return null;
            }
        }).show();
    }

    /**
     * 截图
     */

    private void onPicCaptureClick() {

        PermissionUtil.INSTANCE.checkPermissionAndDoSomething(this, getString(R.string.permission_request), getString(R.string.storage), Manifest.permission.WRITE_EXTERNAL_STORAGE, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean granted) {
                if (granted) {
                    // The snapshot is taken from the TV peer's stream. Below 50 MB free, only a
                    // toast is shown. The file path arrives later in onTakeSnapshotResult.
                    if (!isStorageOverflow()) {
                        nRtc.takeSnapshot(TV_CHANNEL_UID);
                    } else {
                        toast(getString(R.string.storage_overflow));
                    }
                }
                return null;
            }
        });
    }

    private void onTvTitleClick(View v) {
        List<TvEntity> list = DataCache.INSTANCE.getDeviceList();
        List<TvEntity> showList = new ArrayList<>();
        // Devices are matched by serial against currentChannelName. With one device or none,
        // showList stays empty and no popup appears.
        if (list.size() > 1) {
            for (TvEntity tvEntity : list) {
                if (!tvEntity.getSn().equals(currentChannelName))
                    showList.add(tvEntity);
            }
        }
        Log.d(TAG, "onTvTitleClick: ");
        // 展示
        if (showList.size() > 0) {
            popWindow = new TvtitlePopWindow(this, showList, this);
            // measure(0, 0) passes unspecified specs, giving a measured width before the popup is
            // shown.
            popWindow.getContentView().measure(0, 0); // 测量windows
            // The x offset centres the popup under the title. For a 300 px title and a 200 px
            // popup it is (300 - 200) / 2 = 50 px, and the popup sits 10 dp below.
            popWindow.showAsDropDown(v, (v.getWidth() - popWindow.getContentView().getMeasuredWidth()) / 2, Util.dip2px(this, 10));
        }
    }

    private void onFullScreenClick() {
        // mClick tells the sensor listener the change came from a tap, so it does not undo it
        // while the phone is still held the other way.
        mClick = true;
        if (!mIsLand) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            mIsLand = true;
            mClickLand = false;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mIsLand = false;
            mClickPort = false;
        }
    }


    private void onVoiceSetClick() {
        // Toggles only the TV peer's audio; the local microphone is handled by
        // communicateFunction.
        voiceMute = !voiceMute;
        nRtc.muteRemoteAudioStream(TV_CHANNEL_UID, voiceMute);
        refreshIcVoice();
    }

    private void refreshIcVoice() {
        if (voiceMute) {
            icVoiceSet.setBackgroundResource(R.drawable.selector_ic_voice_mute);
        } else {
            icVoiceSet.setBackgroundResource(R.drawable.selector_voice_on);
        }
    }

    /*
     **电视列表选择回调
     */
    @Override
    public void onTvTitleItemClickListener(TvEntity tvEntity) {
        // Picking a TV without permission only dismisses the picker and keeps the current session.
        popWindow.dismiss();
        if (tvEntity.isPermitted()) {
            // The old channel is left before joining the new one. joinChannel then mutes audio
            // again and restarts the loading dialog and the 20 s check for the new TV.
            nRtc.leaveChannel();
            currentChannelName = tvEntity.getSn();
            currentTvName = tvEntity.getName();
            tvTvTitle.setText(currentTvName);
            joinChannel();
        }

    }

    /**
     * 横竖屏切换
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The casts follow each view's parent. The video, timer row, control panel and title bar
        // sit in a RelativeLayout, and the four control items sit in a ConstraintLayout.
        RelativeLayout.LayoutParams lpVideoView = (RelativeLayout.LayoutParams) remoteVideoView.getLayoutParams();
        RelativeLayout.LayoutParams lpTimer = (RelativeLayout.LayoutParams) llTimer.getLayoutParams();
        RelativeLayout.LayoutParams lpIcControlsTemp = (RelativeLayout.LayoutParams) clIcControl.getLayoutParams();
        RelativeLayout.LayoutParams lpBarTitle = (RelativeLayout.LayoutParams) barTitle.getLayoutParams();
        ConstraintLayout.LayoutParams lpVideoRecord = (ConstraintLayout.LayoutParams) llVideoRecord.getLayoutParams();
        ConstraintLayout.LayoutParams lpPicCapture = (ConstraintLayout.LayoutParams) llPicCapture.getLayoutParams();
        ConstraintLayout.LayoutParams lpComcnt = (ConstraintLayout.LayoutParams) llComcnt.getLayoutParams();
        ConstraintLayout.LayoutParams lpVoiceSet = (ConstraintLayout.LayoutParams) llVoiceSet.getLayoutParams();
        // Copies are taken on the first call, before any params are swapped, so they keep the
        // inflated layout's values. Copies are needed because the views' own params are replaced
        // below.
        if (lpIcControlPotrait == null) {
            lpTimerPotrait = new RelativeLayout.LayoutParams(lpTimer);
            lpVideoViewPortrait = new RelativeLayout.LayoutParams(lpVideoView);
            lpIcControlPotrait = new RelativeLayout.LayoutParams(lpIcControlsTemp);
            lpVideoRecordPotrait = new ConstraintLayout.LayoutParams(lpVideoRecord);
            lpPicCapturePotrait = new ConstraintLayout.LayoutParams(lpPicCapture);
            lpComcntPotrait = new ConstraintLayout.LayoutParams(lpComcnt);
            lpBarTitlePotrait = new RelativeLayout.LayoutParams(lpBarTitle);
            lpVoiceSetPotrait = new ConstraintLayout.LayoutParams(lpVoiceSet);
            Log.d(TAG, "onConfigurationChanged lpVoiceSetPotrait:" + lpVoiceSetPotrait.rightMargin);

        }
        if (lpIcControlLand == null) {
            // The landscape control panel is 46 x 219 dp at the right edge, vertically centred and
            // 18 dp from the edge. From top to bottom it holds picture capture (51 dp top margin),
            // talk (21 dp below capture), voice (21 dp above record) and video record (51 dp
            // bottom margin).
            lpIcControlLand = new RelativeLayout.LayoutParams(Util.dip2px(this, 46), Util.dip2px(this, 219));
            lpIcControlLand.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lpIcControlLand.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            lpIcControlLand.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lpIcControlLand.rightMargin = Util.dip2px(this, 18);
            lpVideoRecordLand = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lpVideoRecordLand.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lpVideoRecordLand.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lpVideoRecordLand.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lpVideoRecordLand.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lpVideoRecordLand.rightMargin = 0;
            lpVideoRecordLand.bottomMargin = Util.dip2px(this, 51);
            lpPicCaptureLand = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lpPicCaptureLand.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lpPicCaptureLand.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lpPicCaptureLand.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lpPicCaptureLand.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lpPicCaptureLand.topMargin = Util.dip2px(this, 51);
            lpComcntLand = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lpComcntLand.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lpComcntLand.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lpComcntLand.leftMargin = 0;
            lpComcntLand.topToBottom = R.id.linear_pic_capture;
            lpComcntLand.topMargin = Util.dip2px(this, 21);

            lpVoiceSetLand = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lpVoiceSetLand.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lpVoiceSetLand.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lpVoiceSetLand.bottomToTop = R.id.linear_video_record;
            lpVoiceSetLand.bottomMargin = Util.dip2px(this, 21);
            lpVoiceSetLand.rightMargin = 0;
            // 竖屏转横屏
            lpVideoViewLand = new RelativeLayout.LayoutParams(lpVideoView);
            lpVideoViewLand.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lpVideoViewLand.topMargin = 0;

            lpTimerLand = new RelativeLayout.LayoutParams(lpTimer);


            // The timer row moves up by 30 dp. The title bar keeps a plain copy of its params, so
            // in landscape only setTransparent changes its look.
            lpTimerLand.topMargin = Util.dip2px(this, -30);
            lpBarTitleLand = new RelativeLayout.LayoutParams(lpBarTitle);
        }
        // Only landscape and portrait are handled; any other orientation value leaves the layout
        // as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            barTitle.setTransparent(true);
            tvTvTitle.setTextColor(Color.WHITE);
            ivTitle.setBackgroundResource(R.drawable.ic_monitor_tvinfo);
            clIcControl.setBackgroundResource(R.drawable.bg_ic_controls);
            tvIcComcnt.setVisibility(View.GONE);
            tvIcPicCapture.setVisibility(View.GONE);
            tvIcVideoRecord.setVisibility(View.GONE);
            tvIcVoiceSet.setVisibility(View.GONE);
            icFullScreen.setImageResource(R.drawable.selector_ic_minisize);
            remoteVideoView.setLayoutParams(lpVideoViewLand);
            clIcControl.setLayoutParams(lpIcControlLand);
            llPicCapture.setLayoutParams(lpPicCaptureLand);
            llComcnt.setLayoutParams(lpComcntLand);
            llVideoRecord.setLayoutParams(lpVideoRecordLand);
            llVoiceSet.setLayoutParams(lpVoiceSetLand);
            llTimer.setLayoutParams(lpTimerLand);
            barTitle.setLayoutParams(lpBarTitleLand);
            // After the swap, the icon backgrounds are re-applied from the current state.
            refreshIcons();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 竖屏
            icFullScreen.setImageResource(R.drawable.selector_full_screen);
            clIcControl.setBackgroundColor(Color.parseColor("#00000000"));
            barTitle.setTransparent(false);
            tvTvTitle.setTextColor(getResources().getColor(R.color.color_title));
            ivTitle.setBackgroundResource(R.drawable.ic_monitor_tvinfo);
            tvIcComcnt.setVisibility(View.VISIBLE);
            tvIcPicCapture.setVisibility(View.VISIBLE);
            tvIcVideoRecord.setVisibility(View.VISIBLE);
            tvIcVoiceSet.setVisibility(View.VISIBLE);

            remoteVideoView.setLayoutParams(lpVideoViewPortrait);
            clIcControl.setLayoutParams(lpIcControlPotrait);
            llPicCapture.setLayoutParams(lpPicCapturePotrait);
            llVideoRecord.setLayoutParams(lpVideoRecordPotrait);
            llComcnt.setLayoutParams(lpComcntPotrait);
            llVoiceSet.setLayoutParams(lpVoiceSetPotrait);
            llTimer.setLayoutParams(lpTimerPotrait);

            barTitle.setLayoutParams(lpBarTitlePotrait);

            refreshIcons();
        }
    }

    /**
     * Re-applies each button's background from voiceMute, videoRecording and the engine's
     * microphone mute, so the icons match the session state after a layout swap.
     */
    private void refreshIcons() {
        icVoiceSet.setBackgroundResource(R.drawable.bg_btn);
        icCommunicate.setBackgroundResource(R.drawable.bg_btn);
        icVideoRecord.setBackgroundResource(R.drawable.bg_btn);
        icPicCapture.setBackgroundResource(R.drawable.bg_btn);
        ivTitle.setBackgroundResource(R.drawable.bg_btn);
        if (voiceMute) {
            icVoiceSet.setBackgroundResource(R.drawable.selector_ic_voice_mute);
        } else {
            icVoiceSet.setBackgroundResource(R.drawable.selector_voice_on);
        }
        icPicCapture.setBackgroundResource(R.drawable.ic_pic_capture_selector);
        if (videoRecording) {
            icVideoRecord.setBackgroundResource(R.drawable.ic_video_record_stop_selector);
        } else {
            icVideoRecord.setBackgroundResource(R.drawable.ic_video_record_selector);
        }
        if (nRtc.isMicrophoneMute()) {
            icCommunicate.setBackgroundResource(R.drawable.ic_comcnt_selector);
        } else {
            icCommunicate.setBackgroundResource(R.drawable.ic_comcnt_stop_selector);
        }
        ivTitle.setBackgroundResource(R.drawable.ic_monitor_tvinfo);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends the session. Pending messages are dropped, the event bus is
        // unregistered, the channel is left and the activity finishes, so it is never resumed from
        // the background.
        removeHandleMsg();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        nRtc.leaveChannel();
        finish();
    }

    @Override
    public void onBackPressed() {
        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int orientation = mConfiguration.orientation; //获取屏幕方向
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // As a tap back to portrait: the sensor keeps it and the next tap goes landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mClick = true;
            mIsLand = false;
            mClickPort = false;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait, back leaves the channel and closes the screen.
            nRtc.leaveChannel();
            finish();
        }
    }

    /**************************************************
     * MonitorViewOld Start
     **************************************************/
    @Override
    public void checkResult(boolean isSwitchOn) {
        // Reply to checkTvSwitch, which runs when no frame arrived in time. Posting through
        // myHandle shows the notice on the thread that created the handler.
        if (isSwitchOn) {
            // 电视已开机但没有画面
            myHandle.sendEmptyMessage(NO_VIDEO_REMIND);
        } else {
            // 电视机关机
            myHandle.sendEmptyMessage(TV_SWITCH_OFF);
        }
    }

    /**
     * @Description 普通用户绑定未授权的提示框
     */
    @Override
    public void gotTvAdminInfo(String adminList) {
        // The TV name fills the "XXX" placeholder, and the admin list the "YYY" one.
        commonDialog.setMessage(ResourceUtil.INSTANCE.getString(R.string.no_permit).replace("XXX", currentTvName).replace("YYY", adminList)).show();
    }

    /**************************************************
     * MonitorViewOld End
     **************************************************/

    /**
     * 检查当前用户权限
     */
    private void checkUserAuth() {
        // Devices are matched by serial against currentChannelName, and the first match decides.
        List<TvEntity> list = DataCache.INSTANCE.getDeviceList();
        for (TvEntity tvEntity : list) {
            Log.d(TAG1, "checkUserAuth tvSN:" + tvEntity.getSn() + ",current:" + currentChannelName + ",isPermit:" + tvEntity.isPermitted() + ",isAdmin:" + tvEntity.isAdmin());
            if (tvEntity.getSn().equals(currentChannelName)) {
                // Permitted users and admins keep watching. Anyone else leaves the channel, and
                // the presenter's admin list comes back through gotTvAdminInfo to show the
                // no-permission notice.
                if (tvEntity.isPermitted() || tvEntity.isAdmin()) {
                    return;
                } else {
                    nRtc.leaveChannel();
                    monitorPresenterOld.getAdminInfo(currentChannelName);
                    return;
                }
            }
        }
        // No device carries this serial any more, so the TV is treated as unbound. The channel is
        // left and the notice closes the screen.
        nRtc.leaveChannel();
        commonDialog.setTitle(ResourceUtil.INSTANCE.getString(R.string.notify))
                .setMessage(ResourceUtil.INSTANCE.getString(R.string.unbinded_notify).replace("xxx", currentTvName))
                .hideNegativeButton()
                .setPositiveClickListener(new Function1<Dialog, Unit>() {
                    @Override
                    public Unit invoke(Dialog dialog) {
                        finish();
                        return null;
                    }
                }).show();
    }

    /**
     * Clears every message code. onStop and onDestroy use it so no tick or notice runs after the
     * screen goes away.
     */
    private void removeHandleMsg() {
        myHandle.removeMessages(COMMUNICATION_TIMER);
        myHandle.removeMessages(VIDEORECORD_TIMER);
        myHandle.removeMessages(SHOW_STOP_COMCNT);
        myHandle.removeMessages(HIDE_STOP_TEXT);
        myHandle.removeMessages(NO_VIDEO_REMIND);
        myHandle.removeMessages(CHECK_TV_SWITCH);
        myHandle.removeMessages(TV_SWITCH_OFF);
    }

    /**
     * Despite the parameter, only the full-screen icon changes. It is hidden while there is no
     * picture and shown again on the first frame, and INVISIBLE keeps its space in the layout.
     */
    private void hideIcVoiceAndFullScreen(boolean hide) {
        if (hide) {
            icFullScreen.setVisibility(View.INVISIBLE);
        } else {
            icFullScreen.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(final String content) {
        toast(content);
    }

    @Subscribe
    public void onRefreshEvent(RefreshDeviceEvent event) {
        checkUserAuth();
        if (DataCache.INSTANCE.getDeviceList().size() == 1) {
            ivTitle.setEnabled(false);
        } else {
            ivTitle.setEnabled(true);
        }
    }

    /**
     * 网易Nrtc  Callback函数
     */
    private NRtcCallbackEx mNRtcCallback = new NRtcCallbackEx() {

        @Override
        public void onAVRecordingStart(long userId, String file) {
            Log.d(TAG, "onAVRecordingStart uid:" + userId + "path:" + file);
        }

        @Override
        public void onAVRecordingCompletion(long userId, String file) {
            Log.d("AVRecord", "onAVRecordingCompletion:" + file + "\n tid:" + Thread.currentThread().getId() + "\n mid:" + Looper.getMainLooper().getThread().getId());
            // Each segment is appended. A file is saved only once videoRecording is false, that is
            // after a stop. The list holds at least the segment just added, so get(0) below always
            // has an entry.
            pathVideoRecord.add(file);
            if (!videoRecording) {
                // 确定保存名字
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH_mm_ss");
                showToast(getString(R.string.video_record_finish));
                try {
                    File mFile = new File(saveRootPath);
                    if (!mFile.exists()) {
                        mFile.mkdirs();
                    }
                    // The name is the save root plus the current time in the "yyyyMMddHH_mm_ss"
                    // pattern plus ".mp4".
                    final String saveFilename = saveRootPath + format.format(date) + ".mp4";
                    // Several segments are joined by mergeVideo on a new thread into saveFilename.
                    // A single segment is copied with Util.copyFile and then handed to the media
                    // scanner.
                    if (pathVideoRecord.size() > 1) {
                        // 多段录像在子线程中合并
                        Log.d("AVRecord", "onAVRecordingCompletion: 合并大小：" + pathVideoRecord.size());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AWMp4ParserHelper.mergeVideo(pathVideoRecord, saveFilename, getApplicationContext());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.d("AVRecord", "run some exception:" + e.toString());
                                }
                            }
                        }).start();
                    } else {
                        Log.d("AVRecord", "onAVRecordingCompletion: 复制");
                        Util.copyFile(pathVideoRecord.get(0), saveFilename, scanCopiedFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("AVRecord", "onAVRecordingCompletionException:" + e.toString());
                }
            }

        }

        @Override
        public void onLowStorageSpaceWarning(long availableSize) {
            Log.d("AVRecord", "onLowStorageSpaceWarning:" + availableSize);
            // The engine's warning alone does not stop recording. Recording stops only when
            // isStorageOverflow also reports under 50 MB and a recording is running.
            if (isStorageOverflow() && videoRecording) {
                videoRecording = false;
                nRtc.stopAVRecording(TV_CHANNEL_UID);
                refreshIcVideoRecord();
            }
        }

        @Override
        public void onTakeSnapshotResult(long userId, boolean success, String fileName) {
            Log.d(TAG, "onTakeSnapshotResult user:" + userId + ",result:" + success + ",path:" + fileName);
            if (!success) {
                return;
            }
            showToast(getString(R.string.snapShot_success));
            // 确定保存名字
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH_mm_ss");
            File mFile = new File(saveRootPath);
            if (!mFile.exists()) {
                mFile.mkdirs();
            }
            // The snapshot is copied to a timestamped name under DCIM/Selnolix/ and handed to the
            // media scanner so gallery apps can show it. A failed snapshot shows nothing.
            Util.copyFile(fileName, saveRootPath + format.format(date) + ".jpg", scanCopiedFile);
        }

        @Override
        public void onCallEstablished() {
        }

        @Override
        public void onDeviceEvent(int code, String params) {
        }

        @Override
        public void onSessionStats(SessionStats sessionStats) {
        }

        @Override
        public void onJoinedChannel(long channelId, String channelName, String info, int elapsedMs) {
            // 新加入频道成功
            Log.d(TAG, "onJoinedChannel: Yes!");
        }

        @Override
        public void onLeftChannel(SessionStats sessionStats) {
            Log.d(TAG, "onLeftChannel: ");
            // Leaving the channel ends talk with the same steps as stopping in
            // communicateFunction, but without the stopped hint.
            if (!nRtc.isMicrophoneMute()) {
                icComcntTime.setVisibility(View.GONE);
                tvComcntTime.setVisibility(View.GONE);
                communicationTime = 0;
                myHandle.removeMessages(COMMUNICATION_TIMER);
                nRtc.setMicrophoneMute(true);
                icCommunicate.setBackgroundResource(R.drawable.ic_comcnt_selector);
                tvIcComcnt.setText(R.string.comcnt);
            }
            // The full-screen icon stays hidden until a first frame arrives again.
            hideIcVoiceAndFullScreen(true);
        }

        @Override
        public void onUserJoined(long userId) {

            Log.d(TAG, "onUserJoined user:" + userId);
            // Only the TV peer gets video. Its audio follows the user's current mute choice, and
            // its main stream (0) is subscribed and drawn into remoteVideoView.
            if (userId == TV_CHANNEL_UID) {
                // 对端电视加入channel后设置
                nRtc.muteRemoteAudioStream(TV_CHANNEL_UID, voiceMute);
                // 第二个参数 0视频大流 1视频小流 可以换参数订阅小流
                Log.d(TAG, "handleMessage code:" + nRtc.subscribeVideo(TV_CHANNEL_UID, 0));
                Log.d(TAG, "onUserJoined:" + nRtc.setupRemoteVideoRenderer(remoteVideoView, TV_CHANNEL_UID, 0, false));
            } else {
                // Any peer other than the TV is always muted.
                nRtc.muteRemoteAudioStream(userId, true);
            }
        }

        @Override
        public void onUserLeft(long userId, RtcStats rtcStats, int reason) {
            Log.d(TAG, "onUserLeft");
            if (userId == TV_CHANNEL_UID) {
                // After the TV leaves, the power check runs after 5 s instead of the 20 s used on
                // join. A returning first frame cancels it.
                myHandle.sendEmptyMessageDelayed(CHECK_TV_SWITCH, 5 * 1000);

                showLoading(ResourceUtil.INSTANCE.getString(R.string.msg_load_video), true, false);
                // Talk and record stay disabled until onFirstVideoFrameAvailable turns them back
                // on.
                icCommunicate.setClickable(false);
                icVideoRecord.setClickable(false);
                if (videoRecording) {
                    // Stopping here makes the engine report completion while videoRecording is
                    // false, so the partial recording is still saved.
                    nRtc.stopAVRecording(TV_CHANNEL_UID);
                    myHandle.removeMessages(VIDEORECORD_TIMER);
                    videoRecording = false;
                    refreshIcVideoRecord();
                }
                if (!nRtc.isMicrophoneMute()) {
                    icComcntTime.setVisibility(View.GONE);
                    tvComcntTime.setVisibility(View.GONE);
                    communicationTime = 0;
                    myHandle.removeMessages(COMMUNICATION_TIMER);
                    nRtc.setMicrophoneMute(true);
                    icCommunicate.setBackgroundResource(R.drawable.ic_comcnt_selector);
                    tvIcComcnt.setText(R.string.comcnt);
                }
                hideIcVoiceAndFullScreen(true);
            }
        }

        @Override
        public void onAudioDeviceChanged(int selected, Set<Integer> availables, boolean isRefreshDevice) {
            // Switches to whichever audio device the engine reports as selected.
            nRtc.selectAudioDevice(selected);
        }

        @Override
        public void onAudioEffectPlayEvent(int id, int code) {
        }

        @Override
        public void onAudioEffectPreload(int id, int code) {
        }

        @Override
        public boolean onAudioFrameFilter(AudioFrame frame) {
            return false;
        }

        @Override
        public void onAudioMixingProgressUpdated(final long progress, final long duration) {
        }

        @Override
        public void onAudioRecordingCompletion(String filepath) {
        }

        @Override
        public void onAudioRecordingStart(String filepath) {
        }

        @Override
        public void onConnectionTypeChanged(int newConnectionType) {
        }

        @Override
        public void onError(int error, int accLevel) {
        }

        @Override
        public void onFirstVideoFrameAvailable(long uid) {
            Log.d(TAG, "onFirstVideoFrameAvailable");
            // The first frame clears any open notice and the loading dialog, shows the full-screen
            // icon, cancels the pending power check and re-enables talk and record.
            commonDialog.dismiss();
            dismissLoadingDialog();
            hideIcVoiceAndFullScreen(false);
            myHandle.removeMessages(CHECK_TV_SWITCH);
            icVideoRecord.setClickable(true);
            icCommunicate.setClickable(true);
        }

        @Override
        public void onFirstVideoFrameRendered(long uid) {
            // Also cancels the power check here, in case rendering is reported without the
            // availability callback.
            myHandle.removeMessages(CHECK_TV_SWITCH);
            dismissLoadingDialog();
            Log.d(TAG, "onFirstVideoFrameRendered user:" + uid);
        }

        @Override
        public void onLiveEvent(int liveEvent) {
        }

        @Override
        public void onNetworkQuality(long userId, int quality, NetStats stats) {
        }

        @Override
        public void onPublishVideoResult(int code) {
        }

        @Override
        public void onRemotePublishVideo(long userId, int[] streamTypes) {
        }

        @Override
        public void onReportSpeaker(int count, long[] userId, int[] audioVolume, int totalVolume) {
        }

        @Override
        public void onSubscribeAudioResult(int code) {
            Log.d(TAG, "onSubscribeAudioResult: " + code);
        }

        @Override
        public void onSubscribeVideoResult(long userId, int resolution, int code) {
            Log.d(TAG, "onSubscribeVideoResult result:" + code + ",user:" + userId);
        }

        @Override
        public void onUnpublishVideoResult(int code) {
        }

        @Override
        public void onUnsubscribeAudioResult(int code) {
        }

        @Override
        public void onUnsubscribeVideoResult(long userId, int resolution, int code) {
        }

        @Override
        public void onUserEnableVideo(long userId, boolean enable) {
        }

        @Override
        public void onUserMuteAudio(long userId, boolean mute) {
        }

        @Override
        public void onUserMuteVideo(long userId, boolean mute) {
        }

        @Override
        public void onVideoCapturerStarted(boolean success) {
        }

        @Override
        public void onVideoCapturerStopped() {
        }

        @Override
        public void onVideoFpsReported(long userId, int fps) {
        }

        @Override
        public boolean onVideoFrameFilter(VideoFrame frame, boolean preview) {
            return false;
        }

        @Override
        public boolean onVideoFrameFilter(com.netease.nrtc.sdk.video.VideoFrame src, com.netease.nrtc.sdk.video.VideoFrame[] dsts, VideoFilterParameter parameter) {
            return false;
        }

        @Override
        public void onVideoFrameResolutionChanged(long userId, int width, int height, int rotate) {
        }

        @Override
        public void onRemoteUnpublishVideo(long userId) {
            Log.d(TAG, "onRemoteUnpublishVideo user:" + userId);
        }
    };
    /**
     * Created on the main thread with the activity, so every branch below updates views on that
     * thread.
     */
    private Handler myHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COMMUNICATION_TIMER:
                    // The pending tick is removed before rescheduling, so only one tick chain runs
                    // even when the timer message is sent again.
                    myHandle.removeMessages(COMMUNICATION_TIMER);
                    communicationTime++;
                    tvComcntTime.setText(Util.getFormatMS(communicationTime));
                    myHandle.sendEmptyMessageDelayed(COMMUNICATION_TIMER, 1000);
                    break;
                case VIDEORECORD_TIMER:
                    myHandle.removeMessages(VIDEORECORD_TIMER);
                    videoRecordTime++;
                    tvVideoRecordTime.setText(Util.getFormatMS(videoRecordTime));
                    // 300 * 3 = 900. Ticks 1 to 900 reschedule and tick 901 stops the recording,
                    // which caps a recording at about 900 s (15 minutes).
                    if (videoRecordTime <= 300 * 3) {
                        myHandle.sendEmptyMessageDelayed(VIDEORECORD_TIMER, 1000);
                    } else {
                        if (videoRecording) {
                            videoRecording = false;
                            nRtc.stopAVRecording(TV_CHANNEL_UID);
                            refreshIcVideoRecord();
                        }
                    }
                    break;
                case SHOW_STOP_COMCNT:
                    tvCommunicateStop.setVisibility(View.VISIBLE);
                    // 250 * 6 = 1500 ms before the stopped hint hides again.
                    myHandle.sendEmptyMessageDelayed(HIDE_STOP_TEXT, 250 * 6);
                    break;
                case HIDE_STOP_TEXT:
                    tvCommunicateStop.setVisibility(View.INVISIBLE);
                    break;
                case NO_VIDEO_REMIND:
                    // The TV name replaces the "xxxx" placeholder in this message; the
                    // switched-off message uses "XXX".
                    commonDialog.setMessage(ResourceUtil.INSTANCE.getString(R.string.no_video_remind).replace("xxxx", currentTvName)).show();
                    break;
                case CHECK_TV_SWITCH:
                    // The answer comes back through checkResult.
                    monitorPresenterOld.checkTvSwitch(currentChannelName);
                    break;
                case TV_SWITCH_OFF:
                    commonDialog.setMessage(ResourceUtil.INSTANCE.getString(R.string.switch_off).replace("XXX", currentTvName)).show();
                    break;
                default:
                    break;
            }
        }
    };
    private final void startListener() {
        // Readings are 0 to 359 degrees, or ORIENTATION_UNKNOWN (-1) when the phone lies flat. -1
        // and angles outside the two bands below, for example 45 or 120, are ignored, so diagonal
        // holds change nothing.
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int rotation) {
                // The portrait band is 0 to 30 and 330 to 359 degrees.
                if (((rotation >= 0) && (rotation <= 30)) || (rotation >= 330)) {
                    //portrait
                    if (mClick) {
                        if (!mIsLand || mClickLand) {
                            mClickPort = true;
                            mClick = false;
                            mIsLand = false;
                        } else {
                            return;
                        }
                    } else {
                        // Without a tap, holding the phone upright while in landscape returns to
                        // portrait.
                        if (mIsLand) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            mIsLand = false;
                            mClick = false;
                        }
                    }
                } else if (((rotation >= 260) && (rotation <= 280)) || ((rotation > 80) && (rotation < 100))) {
                    if (mClick) {
                        // The mirror case: after a tap into portrait, mIsLand and mClickPort are
                        // both false, so landscape readings return early and the forced portrait
                        // holds until the sensor also sees portrait.
                        if (mIsLand || mClickPort) {
                            mClickLand = true;
                            mClick = false;
                            mIsLand = true;
                        } else {
                            return;
                        }
                    } else {
                        // Without a tap, turning the phone sideways while in portrait enters
                        // landscape.
                        if (!mIsLand) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                            mIsLand = true;
                            mClick = false;
                        }
                    }
                }

            }
        };
        mOrientationListener.enable();
    }

    /**
     * Free bytes are turned into whole MB by integer division. For example, 52,428,800 bytes gives
     * 50 and returns false, while 52,428,799 gives 49 and returns true. When storage is not
     * mounted, availableSize stays 0, which counts as overflow.
     */
    private boolean isStorageOverflow() {
        long availableSize = 0;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getAvailableBytes();  // 返回空闲的字节
            availableSize = blockSize / 1024 / 1024; // 单位：Mb
        }
        Log.d("kcq", "isStorageOverflow:" + availableSize);
        return availableSize < 50;
    }
}
