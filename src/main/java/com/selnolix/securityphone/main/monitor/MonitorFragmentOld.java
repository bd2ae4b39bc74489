/*
 * Shows the live video of one monitored device and the controls around it. The fragment draws the
 * NRtcInstance stream into a TextureViewRender and drives talk, mic, snapshot and recording
 * buttons, and it swaps between a loading view, an exception panel and the running UI as the
 * connection state changes. NRtcInstance reports through the NRtcRoomListener callbacks, which are
 * registered in onStart and removed in onStop; most of them end in initAccordingToNRtcState or
 * showExceptionUI, which share the currentException code. Rotation has two drivers: the
 * full-screen button and back key request an orientation directly, and an OrientationEventListener
 * follows the sensor, with the mClick, mIsLand, mClickLand and mClickPort flags keeping the two
 * from undoing each other. onConfigurationChanged then relays out the screen by swapping cached
 * portrait and landscape layout params.
 */
package com.selnolix.securityphone.main.monitor;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnolix.securityphone.R;
import com.selnolix.securityphone.base.BaseFragment;
import com.selnolix.securityphone.main.MainActivity;
import com.selnolix.securityphone.main.monitor.customview.FloatLayout;
import com.selnolix.securityphone.main.monitor.customview.LoadingView;
import com.selnolix.securityphone.main.monitor.customview.MonitorExceptionView;
import com.selnolix.securityphone.main.nrtc.CallManager;
import com.selnolix.securityphone.main.nrtc.CallState;
import com.selnolix.securityphone.main.nrtc.NRtcInstance;
import com.selnolix.securityphone.main.nrtc.NRtcRoomListener;
import com.selnolix.securityphone.main.nrtc.TvMicManager;
import com.selnolix.securityphone.main.nrtc.TvMicState;
import com.selnolix.securityphone.network.entity.TvEntity;
import com.selnolix.securityphone.support.DataCache;
import com.selnolix.securityphone.utils.CommonUtil;
import com.selnolix.securityphone.utils.PermissionUtil;
import com.selnolix.securityphone.utils.ResourceUtil;
import com.selnolix.securityphone.utils.UMEventStatistics;
import com.selnolix.securityphone.utils.Util;
import com.selnolix.securityphone.widget.TitleBar;
import com.selnolix.securityphone.widget.dialog.CommonDialog;
import com.netease.nrtc.sdk.video.TextureViewRender;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Serves as the room listener of the shared NRtcInstance while started, and as the item listener
 * of the device-switch pop-up opened from the title.
 */
public class MonitorFragmentOld extends BaseFragment implements View.OnClickListener, NRtcRoomListener,
        TvTitleItemListener {

    private static final String TAG = "kcq";
    private static final String TAG1 = "MonitorActivity";
    /**
     * Message codes for mHandle. SHOW_STOP_COMCNT shows the stop-talk text and queues
     * HIDE_STOP_TEXT to hide it again.
     */
    private static final int SHOW_STOP_COMCNT = 3;
    private static final int HIDE_STOP_TEXT = 4;
    private static final int NO_VIDEO_REMIND = 5;
    private static final int TV_SWITCH_OFF = 6;
    private static final int COMMONDIALOG_DISMISS = 15;
    /**
     * Exception codes stored in currentException. initAccordingToNRtcState copies NRtcInstance's
     * current state straight into currentException, so these values must match the state values
     * NRtcInstance reports; MONITOR_ALL_RIGHT (11) is the healthy state.
     */
    public static final int EXCEPTION_TV_SWITCH = 7;
    public static final  int EXCEPTION_USER_PERMIT = 8;
    public static final  int EXCEPTION_OTHER = 9;
    public static final  int EXCEPTION_USER_UNBIND = 10;
    public static final  int MONITOR_ALL_RIGHT = 11;
    public static final int EXCEPTION_NETDISCONNECT = 12;
    public static final int EXCEPTION_CAMERA_CLOSED = 13;
    public static final int EXCEPTION_CAMERA_CONFLICT = 14;
    private ImageView icVoiceSet, icCommunicate, icPicCapture, icVideoRecord,
            icComcntTime, icVideoRecordTime, icFullScreen,
            icComcntNotify;
    private ConstraintLayout clIcControl;
    private LinearLayout llComcnt, llPicCapture, llVideoRecord, llTimer, llVoiceSet;
    private TextView tvIcComcnt, tvIcPicCapture, tvIcVideoRecord;
    private TextView tvComcntTime;
    private TextView tvIcVoiceSet;
    private  View viewVideoShade;
    private TextView tvVideoRecrodTime;
    private TextView tvCommunicateStop;
    private FloatLayout picLayout;
    private long videoRecordTime, commucationTime;

    /**
     * Created in onContentViewCreated but left disabled; startListener turns it on once video is
     * confirmed, and showExceptionUI or onStop turn it off.
     */
    private OrientationEventListener mOrientationListener;
    private long uid;
    private String sn;
    private View currentView;
    private TextureViewRender remoteVideoView;

    private ImageView ivPic;
    private List<String> pathVideoRecord = new ArrayList<>();
    String saveRootPath;

    private CommonDialog commonDialog;
    private CommonDialog comcntDialog;
    private Button btnRefresh;
    private LoadingView viewLoad;
    private MonitorExceptionView viewException;
    private int lastException = -1;
    private TitleBar barTitle;
    private TvtitlePopWindow popWindow;

    private TextView tvTvTitle;
    private ImageView ivTitle;
    private Toast mToast;
    /**
     * Rotation flags shared by onFullScreeenClick, onBackPressed and the sensor listener. mIsLand
     * is the orientation last requested and mClick marks a tap the sensor has not yet confirmed.
     * mClickLand or mClickPort is false while a tap forced landscape or portrait, which stops the
     * sensor from reverting it.
     */
    private boolean mIsLand = false;
    private boolean mClick = false;
    private boolean mClickLand = true;
    private boolean mClickPort = true;
    /**
     * Exception code currently on screen; gotTvAdmin reads it so that a late admin name only
     * touches the no-permission message.
     */
    private int currentException;
    private int gravity = Gravity.TOP | Gravity.START;
    private int popx = 0, popy = 0;
    private String tvName;
    private long tvId;
    private static final long TV_CHANNEL_UID = 100;
    private static final String CHANNEL = "KONKAKONKA0000001505T1A03100";
    /**
     * Argument keys; newInstance writes the same three keys as string literals, so a key changed
     * here must also change there.
     */
    public static final String EX_TVNAME = "tvName";
    public static final String EX_TVID ="tvId";
    public static final String EX_CHANNEL = "channel";
    SnapshotPicPop snapshotPicPop;
    /**
     * Path scanned when the media scanner connects; it must hold the target file before the
     * connection comes up.
     */
    private String filePath;

    /**
     * 媒体库监听客户端
     */
    private MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
        // Scans filePath as it is at connect time, with a null mime type so the type is taken from
        // the file. This callback relies on mediaScannerConnection already referring to the
        // connection built with this client.
        @Override
        public void onMediaScannerConnected() {
            //连接成功后调用媒体库的扫描方法
            //path：路径  mimeType：文件类型(image/*  audio/* video/*)，如果为null，会自动获取
            mediaScannerConnection.scanFile(filePath, null);
            Log.d(TAG, "onMediaScannerConnected filePath:" + filePath);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.d(TAG, "onScanCompleted: path:" + path + "uri:" + uri);

            // Disconnecting after the first completed scan means each connection serves a single
            // file.
            mediaScannerConnection.disconnect();
        }
    };
    /**
     * Bound to the looper of the thread that constructs the fragment. The dialog messages use
     * commonDialog, which exists only after initData has run in onStart.
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_STOP_COMCNT:
                    tvCommunicateStop.setVisibility(View.VISIBLE);
                    // Hides the stop text 1000 ms after showing it, so it only flashes briefly.
                    mHandle.sendEmptyMessageDelayed(HIDE_STOP_TEXT, 1000);
                    break;
                case HIDE_STOP_TEXT:
                    tvCommunicateStop.setVisibility(View.GONE);
                    break;
                case NO_VIDEO_REMIND:
                    // Puts the current device name into the xxxx placeholder of the string. When
                    // the dialog closes, its dismiss listener re-runs initAccordingToNRtcState.
                    commonDialog.setMessage(ResourceUtil.INSTANCE.getString(R.string.no_video_remind).
                            replace("xxxx", NRtcInstance.getInstance().getCurrentTvName())).show();
                    break;
                case TV_SWITCH_OFF:
                    // This string uses an upper-case XXX placeholder; each resource has its own
                    // token, so the replace target must match the resource.
                    commonDialog.setMessage(ResourceUtil.INSTANCE.getString(R.string.switch_off).
                            replace("XXX", NRtcInstance.getInstance().getCurrentTvName())).show();
                    break;
                case COMMONDIALOG_DISMISS:
                    // Dismissing fires the dialog's dismiss listener, so the NRtc state is
                    // evaluated again.
                    commonDialog.dismiss();
                    break;
            }
        }
    };
    private MediaScannerConnection mediaScannerConnection;

    @Override
    public void onTvOfflineReason() {
        dismissLoading();
        initAccordingToNRtcState();
    }

    /**
     * Packs the three values into the argument bundle under literal keys equal to EX_CHANNEL,
     * EX_TVNAME and EX_TVID.
     */
    public static MonitorFragmentOld newInstance(String tvName, String channel, long tvId) {
        Bundle args = new Bundle();
        args.putString("channel", channel);
        args.putString("tvName", tvName);
        args.putLong("tvId", tvId);
        MonitorFragmentOld fragment = new MonitorFragmentOld();

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onTvOffline() {
        /**
         * 1、视频区域变为loading
         * 2、一堆按键禁用
         */
        showLoading();
        // Snapshot stays clickable, because someBtnClickbable only covers the record, talk and
        // voice buttons.
        someBtnClickbable(false);
    }

    @Override
    public void onTvOnline() {
        // Re-attaches the render view so that frames from the returning device are drawn; loading
        // stays up until onFirstFrame.
        NRtcInstance.getInstance().setRemoteVideoRender(remoteVideoView);
    }

    @Override
    public void onFirstFrame() {
        showVideoShade(false);
        Log.d(TAG, "onFirstFram commonDialog Thread:" + Thread.currentThread().getId());
        startListener();
        dismissLoading();
        initAccordingToNRtcState();
        viewException.setVisibility(View.GONE);
        someBtnClickbable(true);
    }

    @Override
    public void userNotPermitted() {
        Log.d(TAG, "MonitorFragmentOld userNotPetmitted: ");
        currentException = EXCEPTION_USER_PERMIT;
        showExceptionUI();
    }

    @Override
    public void onUserUnbind() {
        currentException = EXCEPTION_USER_UNBIND;
        Log.d(TAG, " MonitorFragmentOld onUserUnbind:");
        showExceptionUI();

    }

    @Override
    public void onUserBind() {
        initAccordingToNRtcState();
    }

    @Override
    public void onNetDisconnect(boolean showToast) {
        if (showToast)
            toast(ResourceUtil.INSTANCE.getString(R.string.network_unavailable));
        currentException = EXCEPTION_NETDISCONNECT;
        showExceptionUI();
    }

    @Override
    public void onNetConnect() {
        initAccordingToNRtcState();
    }

    @Override
    public void onTvVideoOff(boolean videoOn) {
        if (videoOn){
            dismissLoading();
        }else {
            showLoading();
        }

    }

    @Override
    public void onCameraClosed() {
        currentException = EXCEPTION_CAMERA_CLOSED;
        showExceptionUI();
        dismissLoading();

    }

    @Override
    public void onCameraConflict() {
        Log.d(TAG, "onCameraConflict Thread:" + Thread.currentThread().getId());
        currentException = EXCEPTION_CAMERA_CONFLICT;
        showExceptionUI();
        dismissLoading();
    }

    @Override
    public void gotTvAdmin(String admin) {
        // The admin name can arrive after the no-permission exception is already on screen, so
        // the message is rebuilt here with the admin filled into YYY.
        if (currentException == EXCEPTION_USER_PERMIT) {
            // Only the permission message is rebuilt; with any other exception on screen the admin
            // name is ignored here.
            viewException.setTvException(ResourceUtil.INSTANCE.getString(R.string.no_permit).replace("XXX",
                    NRtcInstance.getInstance().getCurrentTvName()).replace("YYY",
                    NRtcInstance.getInstance().getCurrentAdmin()));
        }
    }

    /**
     * Returns true when it consumed back by leaving landscape, and false in portrait so the host
     * handles back as usual. The title bar's back action also calls this. getActivity must be
     * attached.
     */
    public boolean onBackPressed() {
        if ((getActivity().getResources().getConfiguration()).orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // As a tap back to portrait: the sensor keeps it and the next tap goes landscape.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mClick = true;
            mIsLand = false;
            mClickPort = false;
            return true;
        }
        return false;
    }

    /**
     * Renders the exception panel for currentException. It first clears loading, stops the sensor
     * listener so the panel is not rotated away, and forces portrait if in landscape. Example:
     * currentException 13 (EXCEPTION_CAMERA_CLOSED) shows exception_camera_closed with
     * hideButton(false). A code with no case only gets those first steps and leaves the panel as
     * it was.
     */
    private void showExceptionUI() {
        Log.d(TAG, "showExceptionUI:" + currentException);
        dismissLoading();
        stopListener();
        // MONITOR_ALL_RIGHT is excluded so that a healthy state never pulls the user out of full
        // screen.
        if (mIsLand && currentException != MONITOR_ALL_RIGHT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        switch (currentException) {
            // The healthy state needs no panel; callers that reach here with it hide the panel
            // themselves.
            case MONITOR_ALL_RIGHT:
                break;

            case EXCEPTION_TV_SWITCH:
                // The device name replaces XXX in switch_off.
                viewException.setVisibility(View.VISIBLE);
                viewException.setTvException(ResourceUtil.INSTANCE.getString(R.string.switch_off).
                        replace("XXX", NRtcInstance.getInstance().getCurrentTvName()));
                viewException.hideButton(false);
                break;
            case EXCEPTION_OTHER:
                viewException.setVisibility(View.VISIBLE);
                viewException.setOtherTvException(ResourceUtil.INSTANCE.getString(R.string.no_video_remind).
                        replace("xxxx", NRtcInstance.getInstance().getCurrentTvName()));
                viewException.hideButton(false);
                break;
            case EXCEPTION_USER_PERMIT:
                viewException.setVisibility(View.VISIBLE);
                viewException.setTvException(ResourceUtil.INSTANCE.getString(R.string.no_permit).
                        replace("XXX", NRtcInstance.getInstance().getCurrentTvName()).
                        replace("YYY", NRtcInstance.getInstance().getCurrentAdmin()));
                viewException.hideButton(false);
                break;
            case EXCEPTION_USER_UNBIND:
                // An empty device list leaves nothing to monitor, so the host, cast to
                // MainActivity, switches to the device screen, and the early return skips the
                // panel.
                if (DataCache.INSTANCE.getDeviceList().size() == 0) {
                    ((MainActivity) getActivity()).setDeviceFragment();
                    return;
                }
                viewException.setVisibility(View.VISIBLE);
                viewException.setTvException(ResourceUtil.INSTANCE.getString(R.string.unbinded_notify).
                        replace("xxx", NRtcInstance.getInstance().getCurrentTvName()));

                // Unbind is the only case that passes true to hideButton.
                viewException.hideButton(true);
                break;
            case EXCEPTION_NETDISCONNECT:
                viewException.setVisibility(View.VISIBLE);
                viewException.setTvException(ResourceUtil.INSTANCE.getString(R.string.exception_net));
                viewException.hideButton(false);
                break;
            case EXCEPTION_CAMERA_CLOSED:
                viewException.setVisibility(View.VISIBLE);
                viewException.setTvException(ResourceUtil.INSTANCE.getString(R.string.exception_camera_closed));
                viewException.hideButton(false);
                break;
            case EXCEPTION_CAMERA_CONFLICT:
                viewException.hideButton(false);
                viewException.setVisibility(View.VISIBLE);
                viewException.setTvException(ResourceUtil.INSTANCE.getString(R.string.exception_camera_conflict).
                        replace("xxx", NRtcInstance.getInstance().getCurrentTvName()));
                break;

        }
    }


    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_monitor, container, false);
    }

    @Override
    protected void onContentViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onContentViewCreated: ");

        bindView(view);

        mOrientationListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {

                // Portrait band is within 30 degrees of upright: 0 to 30 or 330 and above. -1
                // (orientation unknown, for example a phone lying flat) matches no band. Example:
                // 345 counts as portrait, while 300 matches no band and changes nothing.
                if (orientation >= 0 && orientation <= 30 || orientation >= 330) {//设置竖屏
                    if (mClick) {
                        // A tap to landscape (mClickLand false) makes portrait readings be ignored
                        // until the sensor has seen landscape once.
                        if (mIsLand && !mClickLand) {
                            return;
                        }
                        // The sensor now agrees with the pending tap, so the flags are cleared
                        // without requesting anything.
                        mClickPort = true;
                        mClick = false;
                        mIsLand = false;
                    } else if (mIsLand) {
                        // No pending tap: the sensor itself brings the screen back from landscape.
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mIsLand = false;
                        mClick = false;
                    }
                } else if ((orientation >= 260 && orientation <= 280) || (orientation > 80 && orientation < 100)) {//设置横屏
                    if (mClick) {
                        // A tap to portrait (mClickPort false) blocks landscape readings until the
                        // sensor has seen portrait.
                        if (!mIsLand && !mClickPort) {
                            return;
                        }
                        mClickLand = true;
                        mClick = false;
                        mIsLand = true;
                    } else if (!mIsLand) {
                        // USER_LANDSCAPE lets the system pick either landscape side from the
                        // sensor, subject to the user's rotation setting.
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                        mIsLand = true;
                        mClick = false;
                    }
                }
            }
        };

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Three-way dispatch on NRtcInstance's state. MONITOR_ALL_RIGHT restores the running UI
     * (controls, render view, sensor), isPreparing shows loading under the video shade, and any
     * other state is taken as an exception code for showExceptionUI. It runs from onStart, several
     * callbacks and every commonDialog dismissal, so each branch sets views rather than toggling
     * them.
     */
    private void initAccordingToNRtcState() {
        Log.d(TAG, "onContentViewCreated currentChannel:" + NRtcInstance.getInstance().getCurrentChannelName() +
                " ,currentState" + NRtcInstance.getInstance().getCurrentState());
        if (NRtcInstance.getInstance().getCurrentState() == MONITOR_ALL_RIGHT) {

            initAccordingToNRtc();
            dismissLoading();
            // If the dialog is open, dismissing it runs its listener, which calls this method
            // again; the nested call meets a closed dialog, so it does not recurse further.
            commonDialog.dismiss();
            viewException.setVisibility(View.GONE);
            someBtnClickbable(true);
            // Binds the render view on every healthy pass so that this fragment's view receives
            // the frames.
            NRtcInstance.getInstance().setRemoteVideoRender(remoteVideoView);
            startListener();
        } else if (NRtcInstance.getInstance().isPreparing()) {
            initAccordingToNRtc();
            viewException.setVisibility(View.GONE);
            Log.d(TAG, "onContentViewCreated isPreparing");
            showLoading();
            showVideoShade(true);
        } else {
            // Here the NRtc state doubles as the exception code, so state values must line up with
            // the EXCEPTION_* constants.
            currentException = NRtcInstance.getInstance().getCurrentState();
            Log.d(TAG, "initAccordingToNRtcState exception:" + currentException);
            showExceptionUI();

        }
    }

    /**
     * Runs on every onStart. It hides any snapshot preview, sets the title from NRtcInstance and
     * builds a fresh commonDialog, replacing any earlier instance that mHandle and
     * initAccordingToNRtcState would otherwise use.
     */
    private void initData() {
        picLayout.dismiss();

        tvTvTitle.setText(NRtcInstance.getInstance().getCurrentTvName());

        Log.d(TAG, "initData commonDialog Thread:" + Thread.currentThread().getId());
        commonDialog = new CommonDialog(getContext());
        // Back can close the notice, but taps outside cannot.
        commonDialog.setCancelable(true);
        commonDialog.setCanceledOnTouchOutside(false);
        // Every close, by button or back, re-checks the NRtc state, so closing a notice redraws
        // the matching panel or running UI.
        commonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                initAccordingToNRtcState();
            }
        });
        // Single-button notice: the positive button only dismisses, and the dismiss listener does
        // the rest.
        commonDialog.hideNegativeButton()
                .setTitle(ResourceUtil.INSTANCE.getString(R.string.notify))
                .setPositiveClickListener(new Function1<Dialog, Unit>() {
                    @Override
                    public Unit invoke(Dialog dialog) {
                        Log.d(TAG, "commonDialog invoke");
                        dialog.dismiss();
                        return null;
                    }
                });

    }

    /**
     * Looks up every view and routes clicks to onClick; it must run before anything touches the
     * view fields.
     */
    private void bindView(View view) {
        viewVideoShade = view.findViewById(R.id.view_video_shade);

        currentView = view.findViewById(R.id.fragment_monitor);
        llTimer = view.findViewById(R.id.ll_timer);
        clIcControl = view.findViewById(R.id.ic_controls);
        llComcnt = view.findViewById(R.id.linear_comcnt);
        llPicCapture = view.findViewById(R.id.linear_pic_capture);
        llVideoRecord = view.findViewById(R.id.linear_video_record);
        llVoiceSet = view.findViewById(R.id.linear_voice_set);
        tvIcVoiceSet = view.findViewById(R.id.tv_voice_set);
        tvIcVideoRecord = view.findViewById(R.id.tv_video_record);
        tvIcPicCapture = view.findViewById(R.id.tv_pic_capture);
        tvIcComcnt = view.findViewById(R.id.tv_comcnt);
        remoteVideoView = view.findViewById(R.id.textureview_remote);
        icCommunicate = view.findViewById(R.id.ic_comcnt);
        icPicCapture = view.findViewById(R.id.ic_pic_capture);
        icVideoRecord = view.findViewById(R.id.ic_video_record);
        icCommunicate.setOnClickListener(this);
        icPicCapture.setOnClickListener(this);
        icVideoRecord.setOnClickListener(this);
        tvComcntTime = view.findViewById(R.id.tv_comcnt_time);
        icComcntTime = view.findViewById(R.id.ic_comcnt_time);
        tvVideoRecrodTime = view.findViewById(R.id.tv_video_record_time);
        icVideoRecordTime = view.findViewById(R.id.ic_video_record_time);

        tvCommunicateStop = view.findViewById(R.id.tv_stop_comcnt);
        icFullScreen = view.findViewById(R.id.ic_full_screen_set);
        icVoiceSet = view.findViewById(R.id.ic_voice_set);
        icComcntNotify = view.findViewById(R.id.ic_commcnt_notify);

        picLayout = view.findViewById(R.id.layout_snap_shot);
        ivPic = view.findViewById(R.id.iv_snap_shot_pic);
        icVoiceSet.setOnClickListener(this);
        icFullScreen.setOnClickListener(this);
        icComcntNotify.setOnClickListener(this);
        // Record, talk and voice start disabled until a healthy state or the first frame enables
        // them.
        someBtnClickbable(false);
        barTitle = view.findViewById(R.id.bar_title);
        tvTvTitle = view.findViewById(R.id.tv_tv_title);
        ivTitle = view.findViewById(R.id.iv_title);
        viewException = view.findViewById(R.id.view_exception);
        btnRefresh = view.findViewById(R.id.btn_refresh);
        viewLoad = view.findViewById(R.id.view_loading);
        btnRefresh.setOnClickListener(this);
        tvTvTitle.setOnClickListener(this);
        ivTitle.setOnClickListener(this);
        // The title bar's back action goes through onBackPressed, so in landscape it returns to
        // portrait. Its boolean result is dropped, so in portrait the tap does nothing more.
        barTitle.setOnClickListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                onBackPressed();
                return null;
            }
        });

    }

    /**
     * Syncs the record, talk and voice controls with NRtcInstance's recording flags, CallManager's
     * call state and the mic state, without touching the loading or exception views. 11 is
     * MONITOR_ALL_RIGHT.
     */
    private void initAccordingToNRtc() {
        if (NRtcInstance.getInstance().getCurrentState() == 11) {
            someBtnClickbable(true);
        }
        if (NRtcInstance.getInstance().isVideoRecording()) {
            // While recording, the button is made clickable only once isVideoRecordStart is true;
            // otherwise it keeps its current clickability.
            if (NRtcInstance.getInstance().isVideoRecordStart()) {
                icVideoRecord.setClickable(true);
            }
            tvIcVideoRecord.setText(R.string.stop_video_record);
            icVideoRecord.setBackgroundResource
                    (R.drawable.ic_video_record_stop_selector);
            icVideoRecordTime.setVisibility(View.VISIBLE);
            tvVideoRecrodTime.setVisibility(View.VISIBLE);
            // The literal start label stays until onVideoRecordTimer writes a formatted time.
            tvVideoRecrodTime.setText("开始");
        } else {
            icVideoRecord.setClickable(true);
            tvIcVideoRecord.setText(R.string.video_record);
            icVideoRecord.setBackgroundResource(R.drawable.ic_video_record_selector);
            tvVideoRecrodTime.setVisibility(View.GONE);
            icVideoRecordTime.setVisibility(View.GONE);
        }
        // false suppresses the stop-talk toast, since this is a redraw, not a user action.
        onComcntResult(false);
        onVoiceMute();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_refresh:
                // Refresh is ignored while the loading view shows and is refused with a toast when
                // the network is down, so retry only starts from an idle, connected screen.
                if (!viewLoad.isShowing()) {
                    Log.d(TAG, "onRefreshClick:" + NRtcInstance.getInstance().getCurrentState());
                    if (!CommonUtil.INSTANCE.isNetworkAvailable(getContext())) {
                        toast(ResourceUtil.INSTANCE.getString(R.string.network_unavailable));
                        return;
                    }
                    NRtcInstance.getInstance().retry();
                }
                break;
            case R.id.ic_comcnt:
                onCommunicateClick();
                break;
            case R.id.ic_voice_set:
                onVoiceSetClick();
                break;
            case R.id.ic_video_record:
                onVideoRecordClick();
                break;
            case R.id.ic_full_screen_set:
                onFullScreeenClick();
                break;

            case R.id.tv_tv_title:
                onTvTitleClick(v);
                break;
            case R.id.ic_pic_capture:
                onPicCaptureClick();
                break;
        }
    }

    /**
     * Enables or disables record, talk and voice together; snapshot, full screen and the title
     * stay as they are.
     */
    private void someBtnClickbable(boolean clickable) {
        icVideoRecord.setClickable(clickable);
        icCommunicate.setClickable(clickable);
        icVoiceSet.setClickable(clickable);

    }

    /**
     * Lists every cached device except the one whose serial equals the current channel name. With
     * zero or one device the list stays empty and no pop-up appears; three devices give a two-item
     * pop-up. The content is measured unconstrained first so it can be centred: x = (title width -
     * pop-up width) / 2, e.g. (300 - 200) / 2 = 50 px, then dropped 10 dp below the title.
     */
    private void onTvTitleClick(View v) {
        List<TvEntity> tvList = DataCache.INSTANCE.getDeviceList();
        List<TvEntity> tvEntitys = new ArrayList<>();
        if (tvList.size() > 1) {
            for (TvEntity tv : tvList) {
                if (!tv.getSn().equals(NRtcInstance.getInstance().getCurrentChannelName())) {
                    tvEntitys.add(tv);
                }
            }
        }
        Log.d(TAG, "onTvTitleCilck: ");
        if (tvEntitys.size() > 0) {
            popWindow = new TvtitlePopWindow(getContext(), tvEntitys, this);
            popWindow.getContentView().measure(0, 0);
            int x = (v.getWidth() - popWindow.getContentView().getMeasuredWidth()) / 2;
            popWindow.showAsDropDown(v, x, Util.dip2px(getContext(), 10));
        }
    }

    /**
     * Needs RECORD_AUDIO. After the grant, the first talk opens a warning dialog, and only its
     * negative button (labelled use_comcnt) stores the first-use flag and calls comcntFun. The
     * positive button (labelled back) just closes, so the warning comes back next time.
     */
    private void onCommunicateClick() {

        PermissionUtil.INSTANCE.checkPermissionAndDoSomething(getActivity(), getString(R.string.permission_request),
                getString(R.string.permission_record_audio), Manifest.permission.RECORD_AUDIO, new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean permit) {
                        Log.d(TAG, "onCommunicateClick permit:" + permit);
                        if (permit) {
                            // The default of false makes a missing preference count as first use.
                            if (!Util.loadsharedboolean(Util.IS_FIRST_COMCNT, getContext(), false)) {
                                //首次使用先弹窗，用户同意后再开启通话并记录
                                comcntDialog = new CommonDialog(getContext());
                                comcntDialog.setNegativeText(ResourceUtil.INSTANCE.getString(R.string.use_comcnt))
                                        .setPositiveText(ResourceUtil.INSTANCE.getString(R.string.back))
                                        .setTitle(ResourceUtil.INSTANCE.getString(R.string.comcnt_remind))
                                        .setMessage(ResourceUtil.INSTANCE.getString(R.string.msg_comcnt))
                                        .setPositiveClickListener(new Function1<Dialog, Unit>() {
                                            @Override
                                            public Unit invoke(Dialog dialog) {
                                                dialog.dismiss();
                                                return null;
                                            }
                                        })
                                        .setNegativeClickListener(new Function1<Dialog, Unit>() {
                                            @Override
                                            public Unit invoke(Dialog dialog) {
                                                Util.saveshareddata(Util.IS_FIRST_COMCNT, true, getContext());
                                                dialog.dismiss();
                                                NRtcInstance.getInstance().comcntFun();
                                                return null;
                                            }
                                        })
                                        .show();

                            } else {
                                NRtcInstance.getInstance().comcntFun();
                            }

                        } else {
                            toast(ResourceUtil.INSTANCE.getString(R.string.permission_record_audio));
                        }
                        return null;
                    }
                });

    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before videoRecordFun; this method changes no views, and
     * onVideoRecordResult updates the record controls.
     */
    private void onVideoRecordClick() {
        Log.d("AVRecord", "onVideoRecordClick:" + NRtcInstance.getInstance().isVideoRecording());

        PermissionUtil.INSTANCE.checkPermissionAndDoSomething(getActivity(), getString(R.string.permission_request),
                getString(R.string.storage), Manifest.permission.WRITE_EXTERNAL_STORAGE, new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean permit) {
                        if (permit) {
                            NRtcInstance.getInstance().videoRecordFun();
                        } else {
                            toast(ResourceUtil.INSTANCE.getString(R.string.storage));
                        }
                        return null;
                    }
                });

    }

    /**
     * Same permission gate as recording; the preview and toasts are handled in
     * onTakesnapShotResult.
     */
    private void onPicCaptureClick() {

        PermissionUtil.INSTANCE.checkPermissionAndDoSomething(getActivity(), getString(R.string.permission_request),
                getString(R.string.storage), Manifest.permission.WRITE_EXTERNAL_STORAGE, new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean permit) {
                        if (permit) {
                            NRtcInstance.getInstance().takeSnapShot();
                        } else {
                            toast(ResourceUtil.INSTANCE.getString(R.string.storage));
                        }
                        return null;
                    }
                });
    }

    /**
     * Toggles orientation by request and records it as a tap: mClick is set and mClickLand or
     * mClickPort is cleared, which holds off the sensor until the device is turned the same way.
     * Example: upright phone, tap → landscape is requested, and portrait readings are ignored
     * until a landscape reading clears the flags. The statistics event is sent only when entering
     * full screen.
     */
    private void onFullScreeenClick() {
        mClick = true;
        if (!mIsLand) {
            UMEventStatistics.event(getContext(), "monitor_fullscreen_click");
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            mIsLand = true;
            mClickLand = false;
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mIsLand = false;
            mClickPort = false;
        }
    }

    /**
     * The icon is not changed here; onVoiceMute sets it from the mic state.
     */
    private void onVoiceSetClick() {
        UMEventStatistics.event(getContext(), "monitor_voice");
        NRtcInstance.getInstance().setVoice();
    }

    /**
     * Resets backgrounds after a rotation: all four buttons first get bg_btn, then state icons for
     * voice, capture, record and talk are applied from NRtcInstance, CallManager and mic state,
     * overwriting the plain ones in the same pass.
     */
    private void refreshIcons() {
        icVoiceSet.setBackgroundResource(R.drawable.bg_btn);
        icCommunicate.setBackgroundResource(R.drawable.bg_btn);
        icVideoRecord.setBackgroundResource(R.drawable.bg_btn);
        icPicCapture.setBackgroundResource(R.drawable.bg_btn);
        onVoiceMute();
        icPicCapture.setBackgroundResource
                (R.drawable.ic_pic_capture_selector);
        if (NRtcInstance.getInstance().isVideoRecording()) {
            icVideoRecord.setBackgroundResource
                    (R.drawable.ic_video_record_stop_selector);
        } else {
            icVideoRecord.setBackgroundResource(R.drawable.ic_video_record_selector);
        }
        onComcntResult(false);

    }

    /**
     * Copies of the inflated portrait params, taken on the first configuration change. A null
     * lpIcControlPotrait means no copy exists yet, so the first change must start from the
     * portrait layout.
     */
    RelativeLayout.LayoutParams lpVideoViewPortrait;
    ConstraintLayout.LayoutParams lpPicCaturePotrait;
    ConstraintLayout.LayoutParams lpVideoRecordPotrait;
    ConstraintLayout.LayoutParams lpComcntPotrait;
    RelativeLayout.LayoutParams lpTimerPotrait;
    ConstraintLayout.LayoutParams lpVoiceSetPotrait;
    RelativeLayout.LayoutParams lpIcControlPotrait;
    RelativeLayout.LayoutParams lpPicLayoutPotrait;
    RelativeLayout.LayoutParams lpBarTitlePotrait;

    /**
     * Landscape params, built once in code and reused on later rotations.
     */
    RelativeLayout.LayoutParams lpVideoViewLand;
    ConstraintLayout.LayoutParams lpPicCaptureLand;
    ConstraintLayout.LayoutParams lpVideoRecordLand;
    ConstraintLayout.LayoutParams lpComcntLand;
    RelativeLayout.LayoutParams lpTimerLand;
    ConstraintLayout.LayoutParams lpVoiceSetLand;
    RelativeLayout.LayoutParams lpIcControlLand;
    RelativeLayout.LayoutParams lpPicLayoutLand;
    RelativeLayout.LayoutParams lpBarTitleLand;

    /**
     * Called only because the host activity handles orientation changes itself, so the views
     * survive. Landscape goes full screen with a transparent visible title bar, icon-only controls
     * in a vertical strip on the right and a taller video view. Portrait restores the captured
     * params, labels and window flags and hides the title bar.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        RelativeLayout.LayoutParams lpVideoView = (RelativeLayout.LayoutParams) remoteVideoView.getLayoutParams();
        RelativeLayout.LayoutParams lpTimer = (RelativeLayout.LayoutParams) llTimer.getLayoutParams();
        RelativeLayout.LayoutParams lpIcControl = (RelativeLayout.LayoutParams) clIcControl.getLayoutParams();
        RelativeLayout.LayoutParams lpBarTitle = (RelativeLayout.LayoutParams) barTitle.getLayoutParams();
        RelativeLayout.LayoutParams lpPicLayout = (RelativeLayout.LayoutParams) picLayout.getLayoutParams();
        ConstraintLayout.LayoutParams lpVideoRecord = (ConstraintLayout.LayoutParams) llVideoRecord.getLayoutParams();
        ConstraintLayout.LayoutParams lpPicCature = (ConstraintLayout.LayoutParams) llPicCapture.getLayoutParams();
        ConstraintLayout.LayoutParams lpComcnt = (ConstraintLayout.LayoutParams) llComcnt.getLayoutParams();
        ConstraintLayout.LayoutParams lpVoiceSet = (ConstraintLayout.LayoutParams) llVoiceSet.getLayoutParams();
        // Copy constructors give independent objects, so later edits to the landscape params
        // cannot alter the portrait ones.
        if (lpIcControlPotrait == null) {
            lpVideoViewPortrait = new RelativeLayout.LayoutParams(lpVideoView);
            lpTimerPotrait = new RelativeLayout.LayoutParams(lpTimer);
            lpIcControlPotrait = new RelativeLayout.LayoutParams(lpIcControl);
            lpVideoRecordPotrait = new ConstraintLayout.LayoutParams(lpVideoRecord);
            lpPicCaturePotrait = new ConstraintLayout.LayoutParams(lpPicCature);
            lpComcntPotrait = new ConstraintLayout.LayoutParams(lpComcnt);
            lpBarTitlePotrait = new RelativeLayout.LayoutParams(lpBarTitle);
            lpPicLayoutPotrait = new RelativeLayout.LayoutParams(lpPicLayout);
            lpVoiceSetPotrait = new ConstraintLayout.LayoutParams(lpVoiceSet);
            Log.d(TAG, "onConfigurationChanged lpVoiceSetPotrait:" + lpVoiceSetPotrait.rightMargin);
        }
        if (lpIcControlLand == null) {
            // The strip is 46 x 219 dp, pinned to the right edge with an 18 dp margin and centred
            // vertically.
            lpIcControlLand = new RelativeLayout.LayoutParams(Util.dip2px(getContext(), 46), Util.dip2px(getContext(), 219));
            lpIcControlLand.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lpIcControlLand.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            lpIcControlLand.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lpIcControlLand.rightMargin = Util.dip2px(getContext(), 18);
            // Strip order from top to bottom: voice set, video record, picture capture, talk.
            // Video record and picture capture are both centred, and their 51 dp bottom and top
            // margins push them apart; voice sits 21 dp above record and talk 21 dp below capture.
            int linearId = R.id.linear_pic_capture;
            lpVideoRecordLand = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lpVideoRecordLand.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lpVideoRecordLand.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lpVideoRecordLand.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lpVideoRecordLand.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lpVideoRecordLand.rightMargin = 0;
            lpVideoRecordLand.bottomMargin = Util.dip2px(getContext(), 51);

            lpPicCaptureLand = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lpPicCaptureLand.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lpPicCaptureLand.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lpPicCaptureLand.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lpPicCaptureLand.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lpPicCaptureLand.topMargin = Util.dip2px(getContext(), 51);

            lpComcntLand = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lpComcntLand.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lpComcntLand.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lpComcntLand.leftMargin = 0;
            lpComcntLand.topToBottom = linearId;
            lpComcntLand.topMargin = Util.dip2px(getContext(), 21);


            lpVoiceSetLand = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lpVoiceSetLand.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lpVoiceSetLand.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lpVoiceSetLand.bottomToTop = R.id.linear_video_record;
            int dp21 = Util.dip2px(getContext(), 21);
            lpVoiceSetLand.bottomMargin = dp21;
            lpVoiceSetLand.rightMargin = 0;

            // The video view fills the full height with no top margin, so it covers the area the
            // portrait layout left for other views.
            lpVideoViewLand = new RelativeLayout.LayoutParams(lpVideoView);
            lpVideoViewLand.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            lpVideoViewLand.topMargin = 0;

            lpTimerLand = new RelativeLayout.LayoutParams(lpTimer);
            // A negative 30 dp top margin pulls the timer upward over the video.
            lpTimerLand.topMargin = Util.dip2px(getContext(), -30);
            lpBarTitleLand = new RelativeLayout.LayoutParams(lpBarTitle);
            lpPicLayoutLand = new RelativeLayout.LayoutParams(lpPicLayout);
            // The snapshot preview moves from the right edge to the bottom in landscape.
            lpPicLayoutLand.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lpPicLayoutLand.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            Log.d(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE");
            // FLAG_FULLSCREEN hides the status bar; the portrait branch clears it again.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            clIcControl.setBackgroundResource(R.drawable.bg_ic_controls);
            tvIcComcnt.setVisibility(View.GONE);
            tvIcPicCapture.setVisibility(View.GONE);
            tvIcVideoRecord.setVisibility(View.GONE);
            tvIcVoiceSet.setVisibility(View.GONE);
            barTitle.setTransparent(true);
            barTitle.setVisibility(View.VISIBLE);
            tvTvTitle.setTextColor(Color.WHITE);
            // The device-switch arrow shows only when another device can be picked. It is hidden
            // with no devices, or with exactly one device unless isMyselfUnbind is true; two or
            // more devices show it.
            if (DataCache.INSTANCE.getDeviceList().isEmpty() ||
                    (DataCache.INSTANCE.getDeviceList().size() == 1 && !NRtcInstance.getInstance().isMyselfUnbind())) {
                ivTitle.setVisibility(View.GONE);
            } else {
                ivTitle.setVisibility(View.VISIBLE);
            }


            picLayout.setLayoutParams(lpPicLayoutLand);
            icFullScreen.setImageResource(R.drawable.selector_ic_minisize);
            // The button is re-skinned and then hidden, so leaving landscape goes through back,
            // the title bar or the sensor.
            icFullScreen.setVisibility(View.INVISIBLE);
            viewVideoShade.setLayoutParams(lpVideoViewLand);
            remoteVideoView.setLayoutParams(lpVideoViewLand);
            clIcControl.setLayoutParams(lpIcControlLand);
            llPicCapture.setLayoutParams(lpPicCaptureLand);
            llComcnt.setLayoutParams(lpComcntLand);
            llVideoRecord.setLayoutParams(lpVideoRecordLand);
            llVoiceSet.setLayoutParams(lpVoiceSetLand);
            llTimer.setLayoutParams(lpTimerLand);
            barTitle.setLayoutParams(lpBarTitleLand);
            // Icons are redrawn after the layout swap.
            refreshIcons();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            icFullScreen.setImageResource(R.drawable.selector_full_screen);
            icFullScreen.setVisibility(View.VISIBLE);
            clIcControl.setBackgroundColor(Color.parseColor("#00000000"));
            barTitle.setVisibility(View.GONE);
            tvIcComcnt.setVisibility(View.VISIBLE);
            tvIcPicCapture.setVisibility(View.VISIBLE);
            tvIcVideoRecord.setVisibility(View.VISIBLE);
            tvIcVoiceSet.setVisibility(View.VISIBLE);
            picLayout.setLayoutParams(lpPicLayoutPotrait);
            remoteVideoView.setLayoutParams(lpVideoViewPortrait);
            viewVideoShade.setLayoutParams(lpVideoViewPortrait);
            clIcControl.setLayoutParams(lpIcControlPotrait);
            llPicCapture.setLayoutParams(lpPicCaturePotrait);
            llVideoRecord.setLayoutParams(lpVideoRecordPotrait);
            llComcnt.setLayoutParams(lpComcntPotrait);
            llVoiceSet.setLayoutParams(lpVoiceSetPotrait);
            llTimer.setLayoutParams(lpTimerPotrait);
            barTitle.setVisibility(View.GONE);
            // Icons are redrawn after the layout swap, as in the landscape branch.
            refreshIcons();

        }


    }

    /**
     * Repeated calls are harmless; the listener is enabled on every first frame and healthy-state
     * pass.
     */
    private final void startListener() {
        Log.d(TAG, "startListener: ");
        mOrientationListener.enable();
    }

    private void stopListener() {
        Log.d(TAG, "stopListener: ");
        mOrientationListener.disable();
    }

    @Override
    public void onPrepareConnect() {
        Log.d(TAG, "onPrepareConnect: showLoading");
        showLoading();
    }

    @Override
    public void onVoiceMute() {
        if (CallManager.INSTANCE.getCallState() != CallState.NO_CALL) {
            setIcVoiceSetState(CallManager.INSTANCE.getTvMicState());
        } else {
            Log.d(TAG, "onVoiceMute state:" + TvMicManager.INSTANCE.getTvMicState().toString());
            setIcVoiceSetState(TvMicManager.INSTANCE.getTvMicState());
        }
    }

    /**
     * Maps the three mic states to icons; any other value leaves the background unchanged.
     */
    private void setIcVoiceSetState(TvMicState state) {
        switch (state) {
            case USABLE:
                icVoiceSet.setBackgroundResource(R.drawable.selector_voice_on);
                break;
            case UNUSABLE:
                icVoiceSet.setBackgroundResource(R.drawable.selector_ic_voice_mute);
                break;
            case PREPARING:
                icVoiceSet.setBackgroundResource(R.drawable.selector_voice_preparing);
                break;
        }
    }

    @Override
    public void onTakesnapShotResult(boolean success, int reason, String picPath) {
        Log.d(TAG, "onTakesnapShotResult: ");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    toast(getString(R.string.snapShot_success));

                    // try-with-resources closes the stream even if decoding fails.
                    try (FileInputStream in = new FileInputStream(picPath)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        ivPic.setImageBitmap(bitmap);
                        picLayout.startAnimation(remoteVideoView, remoteVideoView.getWidth(), remoteVideoView.getLeft(),
                                remoteVideoView.getTop(), picPath);
                    } catch (IOException e) {
                        Log.d(TAG, "onTakesnapShotResult exception:" + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    if (reason == 0) {
                        toast(getString(R.string.storage_overflow));
                    }
                }
            }
        });


    }

    @Override
    public void onVideoRecordResult(boolean success, int reason) {

        if (success) {
            if (reason == 2) {
                toast(getString(R.string.video_record_start));
                tvIcVideoRecord.setText(R.string.stop_video_record);
                icVideoRecord.setBackgroundResource
                        (R.drawable.ic_video_record_stop_selector);
                icVideoRecordTime.setVisibility(View.VISIBLE);
                tvVideoRecrodTime.setVisibility(View.VISIBLE);
                tvVideoRecrodTime.setText("开始");
                icVideoRecord.setClickable(false);
            } else if (reason == 3) {
                toast(getString(R.string.video_record_finish));
                tvIcVideoRecord.setText(R.string.video_record);
                icVideoRecord.setBackgroundResource(R.drawable.ic_video_record_selector);
                tvVideoRecrodTime.setVisibility(View.GONE);
                icVideoRecordTime.setVisibility(View.GONE);
                icVideoRecord.setClickable(true);
            } else if (reason == 4) {
                icVideoRecord.setClickable(true);
            }
        } else {
            if (reason == 0) {
                toast(getString(R.string.storage_overflow));
                icVideoRecord.setBackgroundResource(R.drawable.ic_video_record_selector);
                icVideoRecordTime.setVisibility(View.GONE);
                tvVideoRecrodTime.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onVideoRecordTimer(long videoRecordTime) {
        Log.d(TAG, "onVideoRecordTimer:" + videoRecordTime);
        tvVideoRecrodTime.setText(Util.getFormatMS(videoRecordTime));
    }

    @Override
    public void onCntTimer(long commucationTime) {
        tvComcntTime.setText(Util.getFormatMS(commucationTime));
    }

    @Override
    public void onComcntResult(boolean show) {
        switch (CallManager.INSTANCE.getCallState()) {
            case CALLING:
                icCommunicate.setBackgroundResource(R.drawable.ic_comcnt_stop_selector);
                tvIcComcnt.setText(R.string.stop_comcnt);
                icComcntTime.setVisibility(View.VISIBLE);
                tvComcntTime.setVisibility(View.VISIBLE);
                break;
            case NO_CALL:
                if (show)
                    toast(getString(R.string.toast_stop_comcnt));
                icComcntTime.setVisibility(View.GONE);
                tvComcntTime.setVisibility(View.GONE);
                icCommunicate.setBackgroundResource(R.drawable.ic_comcnt_selector);
                tvIcComcnt.setText(R.string.comcnt);
                break;
            case PREPARING:
                icCommunicate.setBackgroundResource(R.drawable.ic_comcnt_stop_selector);
                tvIcComcnt.setText(R.string.stop_comcnt);
                icComcntTime.setVisibility(View.VISIBLE);
                tvComcntTime.setText("通话等待中");
                tvComcntTime.setVisibility(View.VISIBLE);
                break;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        initData();
        initAccordingToNRtcState();
        Log.d(TAG, "onMonitorFragmentStart: ");
        initAccordingToNRtc();
        NRtcInstance.getInstance().setNRtcRoomListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "MonitorFragmentOld onStop: ");
        NRtcInstance.getInstance().removeNRtcListener();
        Log.d(TAG, "onDestroyView");
        stopListener();
        picLayout.dismiss();
    }

    @Override
    public void onTvTitleItemClickListener(TvEntity tv) {
        popWindow.dismiss();
        if (tv != null) {
            NRtcInstance.getInstance().changeDevice(tv.getSn(), !tv.isTvOpenPermission(),
                    tv.isPermitted(), tv.getName());
        }
        tvTvTitle.setText(NRtcInstance.getInstance().getCurrentTvName());
    }

    /**
     * Refresh is disabled while loading, matching the isShowing check in onClick; dismissLoading
     * enables it again.
     */
    private void showLoading() {
        Log.d(TAG, "showLoading:");
        btnRefresh.setClickable(false);
        viewLoad.show();
    }

    private void dismissLoading() {
        btnRefresh.setClickable(true);
        viewLoad.dismiss();
    }
    private void showVideoShade(boolean show){
        if (show){
            viewVideoShade.setVisibility(View.VISIBLE);
        }else {
            viewVideoShade.setVisibility(View.GONE);
        }
    }


    @Override
    public void onUserJoined(long uid) {

    }

    @Override
    public void onUserLeft(long uid) {

    }


}
