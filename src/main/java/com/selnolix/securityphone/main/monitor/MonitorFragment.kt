/*
 * Runs the live monitoring screen for the selected TV. It shows the remote video, loading and
 * exception overlays, and the record, snapshot, call, voice and full-screen controls. Each tap
 * goes to a MonitorPresenter, which reports back through the MonitorView callbacks; most of those
 * callbacks do their UI work inside launch. onStart calls onShow, which paints the presenter's
 * current MonitorFragmentInfo and starts its listener, and onStop hides the screen and stops that
 * listener. Orientation is driven both by taps and by an OrientationEventListener that share the
 * mIsLand, mClick, mClickLand and mClickPort flags, while onConfigurationChanged swaps every
 * control between a saved portrait set of layout params and a landscape set built in code.
 */
package com.selnolix.securityphone.main.monitor

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.selnolix.securityphone.R
import com.selnolix.securityphone.base.BaseFragment
import com.selnolix.securityphone.main.MainActivity
import com.selnolix.securityphone.main.monitor.customview.FloatLayout
import com.selnolix.securityphone.main.monitor.customview.LoadingView
import com.selnolix.securityphone.main.monitor.customview.MonitorExceptionView
import com.selnolix.securityphone.main.monitor.permission.MonitorDeviceManager
import com.selnolix.securityphone.main.nrtc.CallState
import com.selnolix.securityphone.main.nrtc.FloatIconManager
import com.selnolix.securityphone.main.nrtc.RtcFactory
import com.selnolix.securityphone.main.nrtc.TvMicState
import com.selnolix.securityphone.main.nrtc.model.ExceptionType
import com.selnolix.securityphone.main.nrtc.model.MonitorFragmentInfo
import com.selnolix.securityphone.main.nrtc.model.MonitorState
import com.selnolix.securityphone.main.nrtc.model.ViewBtnInfo
import com.selnolix.securityphone.network.entity.TvEntity
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.utils.CommonUtil
import com.selnolix.securityphone.utils.KkLog
import com.selnolix.securityphone.utils.PermissionUtil
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.utils.UMEventStatistics
import com.selnolix.securityphone.utils.Util
import com.selnolix.securityphone.widget.TitleBar
import com.selnolix.securityphone.widget.dialog.CommonDialog
import com.netease.nrtc.sdk.video.TextureViewRender

import java.io.FileInputStream
import java.io.FileNotFoundException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Serves as the click listener for every control wired in bindView, as the TvTitleItemListener for
 * the TV picker popup, and as the MonitorView that the presenter reports to.
 */
class MonitorFragment : BaseFragment(), View.OnClickListener, TvTitleItemListener, MonitorView {

    /**
     * The portrait fields are copied from the views' own params on the first
     * onConfigurationChanged, and the landscape fields are built in code on that same call. Both
     * sets are then reused on every later rotation, so a change to a view's layout-file params
     * only affects the portrait set.
     */
    private var lpBarTitleLand: RelativeLayout.LayoutParams? = null
    private var lpBarTitlePotrait: RelativeLayout.LayoutParams? = null
    private var lpVideoViewPortrait: RelativeLayout.LayoutParams? = null
    private var lpVideoViewLand: RelativeLayout.LayoutParams? = null
    private var lpPicLayoutPotrait: RelativeLayout.LayoutParams? = null
    private var lpPicLayoutLand: RelativeLayout.LayoutParams? = null
    private var lpVoiceSetPotrait: ConstraintLayout.LayoutParams? = null
    private var lpVoiceSetLand: ConstraintLayout.LayoutParams? = null
    private var lpComcntPotrait: ConstraintLayout.LayoutParams? = null
    private var lpComcntLand: ConstraintLayout.LayoutParams? = null
    private var lpPicCaptureLand: ConstraintLayout.LayoutParams? = null
    private var lpPicCapturePotrait: ConstraintLayout.LayoutParams? = null
    private var lpVideoRecordLand: ConstraintLayout.LayoutParams? = null
    private var lpVideoRecordPotrait: ConstraintLayout.LayoutParams? = null
    private var lpTimerLand: RelativeLayout.LayoutParams? = null
    private var lpIcControlLand: RelativeLayout.LayoutParams? = null
    private var lpIcControlPotrait: RelativeLayout.LayoutParams? = null
    private var lpTimerPotrait: RelativeLayout.LayoutParams? = null

    /**
     * Kept so onTvTitleItemClickListener can dismiss the popup it came from. A new popup replaces
     * it on each title tap that finds other devices.
     */
    private var popWindow: TvtitlePopWindow? = null
    private var btnRefresh: Button? = null
    private var tvCommunicateStop: TextView? = null

    /**
     * mIsLand is the orientation this fragment last requested or accepted. mClick marks that the
     * last change came from a tap or back press. While mClick is set, the sensor listener holds
     * the chosen orientation until the phone is physically turned to match it.
     */
    private var mIsLand = false
    private var mClick = false
    private var llComcnt: LinearLayout? = null
    private var llPicCapture: LinearLayout? = null
    private var llVoiceSet: LinearLayout? = null
    private var clIcControl: ConstraintLayout? = null
    private var llTimer: LinearLayout? = null
    private var llVideoRecord: LinearLayout? = null
    private var viewVideoShade: View? = null

    /**
     * Looked up on first use, which must come after the content view exists because requireView
     * throws before that. lazy then caches the result for the fragment's lifetime. The same holds
     * for the other lazy views below.
     */
    private val netEaseVideoView:TextureViewRender by lazy {
        requireView().findViewById<TextureViewRender>(R.id.render_video)
    }

    // call
    private val icCall: ImageView by lazy {
         requireView().findViewById<ImageView>(R.id.ic_comnct)
    }
    private val icVideoRecord: ImageView by lazy {
        requireView().findViewById<ImageView>(R.id.ic_video_record)
    }
    private val tvVideoRecordTime: TextView by lazy {
        requireView().findViewById<TextView>(R.id.tv_video_record_time)
    }
    private val tvCallTime: TextView by lazy {
        requireView().findViewById<TextView>(R.id.tv_comcnt_time)
    }
    private val icVideoRecordTime: ImageView by lazy {
        requireView().findViewById<ImageView>(R.id.ic_video_record_time)
    }
    private val icCallTime: ImageView by lazy {
        requireView().findViewById<ImageView>(R.id.ic_comcnt_time)
    }

    private val icVoiceSet: ImageView by lazy {
        requireView().findViewById<ImageView>(R.id.ic_voice_set)
    }
    private val viewException: MonitorExceptionView by lazy {
        requireView().findViewById<MonitorExceptionView>(R.id.view_exception)
    }
    private val picLayout: FloatLayout by lazy {
        requireView().findViewById<FloatLayout>(R.id.layout_pic)
    }
    private val ivPic: ImageView by lazy {
        requireView().findViewById<ImageView>(R.id.iv_pic)
    }
    private val viewLoad: LoadingView by lazy {
        requireView().findViewById<LoadingView>(R.id.view_loading)
    }
    private val tvIcVideoRecord: TextView by lazy {
        requireView().findViewById<TextView>(R.id.tv_video_record)
    }
    private val tvIcCall: TextView by lazy {
        requireView().findViewById<TextView>(R.id.tv_comcnt)
    }
    /**
     * Assigned in bindView and dereferenced with !!, so touching these before onContentViewCreated
     * throws a NullPointerException.
     */
    private var icComcntNotify: ImageView? = null
    private var icPicCapture: ImageView? = null
    private var icFullScreen: ImageView? = null
    private var tvIcPicCapture: TextView? = null
    private var tvIcVoiceSet: TextView? = null
    private var currentView: View? = null
    private var ivTitle: ImageView? = null
    private var tvTvTitle: TextView? = null
    private var barTitle: TitleBar? = null
    private var mOrientationListener: OrientationEventListener? = null
    var comcntDialog : CommonDialog? = null
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        KkLog.d("kcq", "MonitorFragment-createContentView-")
        return inflater.inflate(R.layout.fragment_monitor, container, false)
    }

    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        KkLog.d("kcq", "MonitorFragment-onContentViewCreated-")
        bindView(view)
        // The listener is built here but not enabled; enableOrientationListener turns it on and
        // onHide or showExceptionUI turns it off. Angles outside the two zones below change
        // nothing, including the -1 reported when the phone lies flat, since -1 fails both range
        // tests.
        mOrientationListener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(rotation: Int) {
                KkLog.d("kbubiyao", "MonitorFragment-onOrientationChanged-rotation:$rotation")
                // Portrait zone: 0–30 or 330 and up. In click mode the branch returns early while
                // a tap-chosen landscape is unconfirmed (mIsLand true, mClickLand false);
                // otherwise it leaves click mode. Example: after a tap to landscape with the phone
                // held upright, a reading of 10 returns and the screen stays landscape.
                if (rotation >= 0 && rotation <= 30 || rotation >= 330) {
                    if (mClick) {
                        if (mIsLand && !mClickLand) return else {
                            mClickPort = true
                            mClick = false
                            mIsLand = false
                        }
                    } else {
                        // Sensor mode requests portrait only when the fragment is in landscape, so
                        // repeated readings inside the zone do not request it again.
                        if (mIsLand) {
                            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            mIsLand = false
                            mClick = false
                        }
                    }
                } else if (rotation >= 260 && rotation <= 280 || rotation <= 99 && rotation >= 81) {
                    if (mClick) {
                        // After a tap or back press to portrait, mIsLand and mClickPort are both
                        // false, so sideways readings return here. The portrait then holds until a
                        // portrait-zone reading clears click mode.
                        if (mIsLand || mClickPort) {
                            mClickLand = true
                            mClick = false
                            mIsLand = true
                        } else return
                    } else {
                        if (!mIsLand) {
                            // USER_LANDSCAPE lets the system choose either landscape side from the
                            // sensor, where a fixed landscape would allow only one.
                            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                            mIsLand = true
                            mClick = false
                        }
                    }
                }
            }
        }

    }
    /**
     * Created while the fragment is constructed. Passing lifecycle works at that point because an
     * AndroidX Fragment's lifecycle object exists from its constructor, in the INITIALIZED state.
     */
    val monitorPresenter = MonitorPresenter.MonitorPresenterImp(this, lifecycle)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KkLog.d("kcq", "MonitorFragment-onCreate-")
    }

    override fun onStart() {
        KkLog.d("kcq", "MonitorFragment-onStart-")
        Util.printDpiInfo()
        super.onStart()
        // onShow runs before the TV is auto-selected, so the presenter listener is already started
        // when selection happens. Auto-selection is skipped while the presenter reports a network
        // exception.
        onShow()
        if (monitorPresenter.getMonitorInfo().monitorInfo.exception != ExceptionType.EXCEPTION_NET) {
            MonitorDeviceManager.autoSetCurrentTv()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        KkLog.d("kcq", "MonitorFragment-onDestroy-")
        // Hands the activity to the presenter for its teardown; requireActivity would throw if the
        // fragment were already detached.
        monitorPresenter.onFragmentDestroy(requireActivity())
    }

    private fun initWithMonitorState(monitorInfo: MonitorFragmentInfo) {
        val monitorState = "${monitorInfo.monitorInfo.monitorState}"
        val exceptionType = "${monitorInfo.monitorInfo.exception}"
        KkLog.d("kcq","MonitorFragment-initWithMonitorState-"+"monitorState:$monitorState-exceptionType:$exceptionType-Thread:${Thread.currentThread().name}")
        // The buttons are restored from viewBtnInfo for every state, before the state-specific
        // overlays are applied.
        initIcon(monitorInfo.viewBtnInfo)
        // NORMAL repeats much of onFirstFrameAvailable, which also binds the video view to the
        // presenter. EXCEPTION needs a non-null exception because of the !!. Any other state only
        // refreshes the buttons.
        when (monitorInfo.monitorInfo.monitorState) {
            MonitorState.NORMAL -> {
                dismissLoading()
                hideExceptionUi()
                showVideoShade(false)
                enableOrientationListener()
                onFirstFrameAvailable(rtcType = monitorInfo.monitorInfo.rtcType)
            }
            MonitorState.PREPARING -> {
                showLoading()
            }
            MonitorState.EXCEPTION -> {
                showExceptionUI(monitorInfo.monitorInfo.exception!!)
            }
            else -> {}
        }
    }

    private fun initData() {
        // Removes any snapshot preview left over from an earlier showing.
        picLayout.dismiss()
        KkLog.d("kcq","MonitorFragment-initData-threadId:${Thread.currentThread().id}")
    }

    /**
     * Must run before any other use of the nullable view fields. The record, call and voice
     * buttons start unclickable here. They become clickable when dismissLoading runs, and the
     * record button also does so through initIcon's non-recording branch, onVideoRecordStop or
     * onAvRecordRealStart.
     */
    private fun bindView(view: View) {
        viewVideoShade = view.findViewById<View>(R.id.view_video_shade)
        currentView = view.findViewById(R.id.fragment_monitor)
        llTimer = view.findViewById(R.id.ll_timer)
        clIcControl = view.findViewById(R.id.ic_controls)
        llComcnt = view.findViewById(R.id.linear_comcnt)
        llPicCapture = view.findViewById(R.id.linear_pic_capture)
        llVideoRecord = view.findViewById(R.id.linear_video_record)
        llVoiceSet = view.findViewById(R.id.linear_voice_set)
        tvIcVoiceSet = view.findViewById(R.id.tv_voice_set)
        tvIcPicCapture = view.findViewById(R.id.tv_pic_capture)
        icPicCapture = view.findViewById(R.id.ic_pic_capture)
        icCall.setOnClickListener(this)
        icPicCapture!!.setOnClickListener(this)
        icVideoRecord.setOnClickListener(this)
        tvCommunicateStop = view.findViewById(R.id.tv_stop_comcnt)
        icFullScreen = view.findViewById(R.id.ic_full_screen_set)
        icComcntNotify = view.findViewById(R.id.ic_commcnt_notify)
        icVoiceSet.setOnClickListener(this)
        icFullScreen!!.setOnClickListener(this)
        icComcntNotify!!.setOnClickListener(this)
        someBtnClickable(false)
        barTitle = view.findViewById<TitleBar>(R.id.bar_title)
        tvTvTitle = view.findViewById(R.id.tv_tv_title)
        ivTitle = view.findViewById<ImageView>(R.id.ic_title)
        btnRefresh = view.findViewById<Button>(R.id.btn_refresh)
        btnRefresh!!.setOnClickListener(this)
        tvTvTitle!!.setOnClickListener(this)
        ivTitle!!.setOnClickListener(this)
        // The result of onBackPressed is ignored here. In landscape a title-bar tap returns to
        // portrait; in portrait it does nothing.
        barTitle!!.setOnClickListener { onBackPressed() }
    }

    /**
     * Rebuilds the record, call and voice controls from a snapshot of presenter state, so it can
     * be replayed after any redraw, as refreshIcons does after each rotation.
     */
    private fun initIcon(viewBtnInfo: ViewBtnInfo) {
        KkLog.d("kcq","MonitorFragment-initIcon-isRecording:${viewBtnInfo.recordInfo.isRecording}")
        if (viewBtnInfo.recordInfo.isRecording) {
            tvIcVideoRecord.setText(R.string.stop_video_record)
            icVideoRecord.setBackgroundResource(R.drawable.ic_video_record_stop_selector)
            icVideoRecordTime.visibility = View.VISIBLE
            tvVideoRecordTime.visibility = View.VISIBLE
            tvVideoRecordTime.text = Util.getFormatMS(viewBtnInfo.recordInfo.recordTime)
        } else {
            icVideoRecord.isClickable = true
            tvIcVideoRecord.setText(R.string.video_record)
            icVideoRecord.setBackgroundResource(R.drawable.ic_video_record_selector)
            tvVideoRecordTime.visibility = View.GONE
            icVideoRecordTime.visibility = View.GONE
        }
        setIcCallState(viewBtnInfo.callInfo.callState)
        onCallTime(viewBtnInfo.callInfo.callTime)
        onVoiceBtn(viewBtnInfo.voiceState)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ic_voice_set -> onVoiceSetClick()
            R.id.ic_full_screen_set -> onFullScreenClick()
            R.id.ic_pic_capture -> {
                onPicCaptureClick()
                // Called on every snapshot tap, whatever the permission result turns out to be.
                monitorPresenter.onViewOrientationChanged()
            }
            R.id.ic_video_record -> onVideoRecordClick()
            R.id.ic_comnct -> onCommunicateClick()
            // The title text and its arrow icon open the same picker, always anchored under the
            // title text.
            R.id.tv_tv_title, R.id.ic_title -> onTvTitleClick(tvTvTitle!!)
            R.id.btn_refresh -> onBtnRetryClick()
        }
    }

    /**
     * 设置录像、通话、声音按钮是否可点击
     *
     * @param clickable 可以点击
     */
    private fun someBtnClickable(clickable: Boolean) {
        // Picture capture, full screen and refresh are not covered here; showLoading and
        // dismissLoading toggle btnRefresh separately.
        icVideoRecord.isClickable = clickable
        icCall.isClickable = clickable
        icVoiceSet.isClickable = clickable
    }

    private fun onBtnRetryClick() {
        KkLog.d("kcq","MonitorFragment-onBtnRetryClick-isLoading:${viewLoad.isShowing}")
        // Retry is never requested while the loading view shows, and with no network the user only
        // gets a toast.
        if (viewLoad.isShowing) return
        if (!CommonUtil.isNetworkAvailable(requireContext())) {
            toast(ResourceUtil.getString(R.string.network_unavailable))
        } else {
            monitorPresenter.retry()
        }
    }

    private fun onTvTitleClick(view: View) {
        val tvMonitorList = DataCache.deviceList

        val tvList = ArrayList<TvEntity>()
        // With one device or none the list stays empty and no popup appears. Example: three
        // devices, one of them matching the current TV's sn, give two entries.
        if (tvMonitorList.size > 1) {
            // 仅列出当前电视以外的设备
            tvMonitorList.forEach { tvEntity ->
                if (tvEntity.sn != MonitorDeviceManager.currentTv?.tvInfo?.sn) {
                    tvList.add(tvEntity)
                }
            }
        }
        KkLog.d("kcq","MonitorFragment-onTvTitleClick-popTv:${tvList.size}")
        if (tvList.size > 0) {
            popWindow = TvtitlePopWindow(requireContext(), tvList, this)
            // measure(0, 0) passes UNSPECIFIED specs, giving the content's natural width before
            // the popup is shown. The x offset centres it under the anchor, e.g. a 300px title and
            // a 200px popup give 50px, and the popup sits 10dp below.
            popWindow!!.contentView.measure(0, 0)
            popWindow!!.showAsDropDown(
                view,
                (view.width - popWindow!!.contentView.measuredWidth) / 2,
                Util.dip2px(requireContext(), 10f)
            )
        }
    }

    private fun onCommunicateClick() {
        // Calling needs RECORD_AUDIO. The callback's flag is the grant result, and only a grant
        // reaches callFun; a denial toasts the same text used as the permission rationale.
        PermissionUtil.checkPermissionAndDoSomething(
            activity,
            getString(R.string.permission_request),
            getString(R.string.permission_record_audio),
            Manifest.permission.RECORD_AUDIO
        ) {
            if (it) {
                monitorPresenter.callFun()
            } else {
                toast(ResourceUtil.getString(R.string.permission_record_audio))
            }
        }
    }

    private fun onVideoRecordClick() {
        KkLog.d("kcq","MonitorFragment-onVideoRecordClick-")
        // The event is logged before the permission check, so denied taps are counted as well.
        // Recording is gated on WRITE_EXTERNAL_STORAGE.
        UMEventStatistics.event(context, "monitor_video_record")
        PermissionUtil.checkPermissionAndDoSomething(
            activity,
            getString(R.string.permission_request),
            getString(R.string.storage),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) {
            if (it) {
                monitorPresenter.videoRecordFun()
            } else {
                toast(ResourceUtil.getString(R.string.storage))
            }
        }
    }

    private fun onPicCaptureClick() {
        // Same pattern as recording: the event is logged first, then the storage permission gates
        // snapShotFun.
        UMEventStatistics.event(context, "monitor_snapshot")
        PermissionUtil.checkPermissionAndDoSomething(
            activity,
            getString(R.string.permission_request),
            getString(R.string.storage),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) {
            if (it) {
                monitorPresenter.snapShotFun()
            } else {
                toast(ResourceUtil.getString(R.string.storage))
            }
        }

    }

    /**
     * Each is set false when a tap requests that orientation (for mClickPort, also a back press)
     * and set true once the sensor sees the phone turned to match. The listener reads them only
     * while mClick is true.
     */
    private var mClickLand = true //记录竖转横的点击事件
    private var mClickPort = true //记录横转竖的点击事件
    /**
     * Toggles on mIsLand rather than on the actual configuration, and updates the flags at once
     * without waiting for onConfigurationChanged. Only the switch to landscape logs an event.
     */
    private fun onFullScreenClick() {
        mClick = true
        if (!mIsLand) {//点击切换为横屏全屏模式
            UMEventStatistics.event(getContext(), "monitor_fullscreen_click")
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            mIsLand = true
            mClickLand = false
        } else {//点击切换为竖屏模式
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            mIsLand = false
            mClickPort = false
        }
    }

    private fun onVoiceSetClick() {
        KkLog.d("kcq","MonitorFragment-onVoiceSetClick-")
        UMEventStatistics.event(context, "monitor_voice")
        monitorPresenter.voiceFun()
    }

    /**
     * Resets the backgrounds, writes the current TV's name, then reapplies initIcon with the
     * presenter's latest info so the record, call and voice buttons get their state drawables
     * back. For icPicCapture the second background call is the one that stays.
     */
    private fun refreshIcons() {
        icVoiceSet.setBackgroundResource(R.drawable.bg_btn)
        icCall.setBackgroundResource(R.drawable.bg_btn)
        icVideoRecord.setBackgroundResource(R.drawable.bg_btn)
        icPicCapture!!.setBackgroundResource(R.drawable.bg_btn)
        icPicCapture!!.setBackgroundResource(R.drawable.ic_pic_capture_selector)

        if (tvTvTitle != null) {
            tvTvTitle!!.text = MonitorDeviceManager.currentTv?.tvInfo?.name
        }
        initIcon(monitorPresenter.getMonitorInfo().viewBtnInfo)
    }

    override fun onMonitorStateChanged(monitorInfo: MonitorFragmentInfo) {
        // Like most presenter callbacks here, the UI work runs inside the fragment's launch rather
        // than inline.
        launch {
            initWithMonitorState(monitorInfo)
        }
    }

    /**
     * 横竖屏切换时调整各控件的布局参数
     *
     * @param newConfig 新配置
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        KkLog.d("kcq","MonitorFragment-onConfigurationChanged-newConfig:$newConfig"+",screenWidthPixel:"+resources.displayMetrics.widthPixels)
        Util.printDpiInfo()
        // The casts require each view's parent to be the layout type named; any other parent
        // throws ClassCastException here.
        val lpVideoViewParam = netEaseVideoView.layoutParams as RelativeLayout.LayoutParams
        val lpTimerParam = llTimer!!.layoutParams as RelativeLayout.LayoutParams
        val lpIcControlParam = clIcControl!!.layoutParams as RelativeLayout.LayoutParams
        val lpBarTitleParam = barTitle!!.layoutParams as RelativeLayout.LayoutParams
        val lpPicLayoutParam = picLayout.layoutParams as RelativeLayout.LayoutParams
        val lpVideoRecordParam = llVideoRecord!!.layoutParams as ConstraintLayout.LayoutParams
        val lpPicCaptureParam = llPicCapture!!.layoutParams as ConstraintLayout.LayoutParams
        val lpComcntParam = llComcnt!!.layoutParams as ConstraintLayout.LayoutParams
        val lpVoiceSetParam = llVoiceSet!!.layoutParams as ConstraintLayout.LayoutParams
        // Portrait params are copied once, from whatever the views carry on the first call. They
        // match the layout file only if that first change starts from portrait.
        if (lpIcControlPotrait == null) {
            lpTimerPotrait = RelativeLayout.LayoutParams(lpTimerParam)
            lpVideoViewPortrait = RelativeLayout.LayoutParams(lpVideoViewParam)
            lpIcControlPotrait = RelativeLayout.LayoutParams(lpIcControlParam)
            lpVideoRecordPotrait = ConstraintLayout.LayoutParams(lpVideoRecordParam)
            lpPicCapturePotrait = ConstraintLayout.LayoutParams(lpPicCaptureParam)
            lpComcntPotrait = ConstraintLayout.LayoutParams(lpComcntParam)
            lpBarTitlePotrait = RelativeLayout.LayoutParams(lpBarTitleParam)
            lpPicLayoutPotrait = RelativeLayout.LayoutParams(lpPicLayoutParam)
            lpVoiceSetPotrait = ConstraintLayout.LayoutParams(lpVoiceSetParam)

            KkLog.d("kcq","MonitorFragment-onConfigurationChanged-")
        }
        if (lpIcControlLand == null) {
            // Landscape control column: 46dp wide and 219dp tall, pinned to the right edge with an
            // 18dp margin and centred vertically.
            lpIcControlLand = RelativeLayout.LayoutParams(
                Util.dip2px(requireContext(), 46f),
                Util.dip2px(requireContext(), 219f)
            )
            lpIcControlLand!!.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
            lpIcControlLand!!.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
            lpIcControlLand!!.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            lpIcControlLand!!.rightMargin = Util.dip2px(requireContext(), 18f)
            
            // With top and bottom both tied to the parent, a single margin shifts the item off
            // centre. In a 219dp-tall parent, the record item's centre lands 84dp from the top
            // ((219 − 51) / 2) and the capture item's centre 135dp from the top (51 + 84).
            lpVideoRecordLand = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            if (lpVideoRecordLand != null) {
                lpVideoRecordLand!!.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                lpVideoRecordLand!!.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                lpVideoRecordLand!!.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                lpVideoRecordLand!!.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                lpVideoRecordLand!!.rightMargin = 0
                lpVideoRecordLand!!.bottomMargin = Util.dip2px(requireContext(), 51f)
            }
            lpPicCaptureLand = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            if (lpPicCaptureLand != null) {
                lpPicCaptureLand!!.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                lpPicCaptureLand!!.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                lpPicCaptureLand!!.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                lpPicCaptureLand!!.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                lpPicCaptureLand!!.topMargin = Util.dip2px(requireContext(), 51f)
            }
            // Call sits 21dp below capture and voice 21dp above record, so the four items stack
            // around the column's middle.
            lpComcntLand = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            if (lpComcntLand != null) {
                lpComcntLand!!.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                lpComcntLand!!.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                lpComcntLand!!.leftMargin = 0
                lpComcntLand!!.topToBottom = R.id.linear_pic_capture
                lpComcntLand!!.topMargin = Util.dip2px(requireContext(), 21f)
            }
            lpVoiceSetLand = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            if (lpVoiceSetLand != null) {
                lpVoiceSetLand!!.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                lpVoiceSetLand!!.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                lpVoiceSetLand!!.bottomToTop = R.id.linear_video_record
                lpVoiceSetLand!!.bottomMargin = Util.dip2px(requireContext(), 21f)
                lpVoiceSetLand!!.rightMargin = 0
            }
            // The video keeps its portrait params except for filling the full height with no top
            // margin.
            lpVideoViewLand = RelativeLayout.LayoutParams(lpVideoViewParam)
            if (lpVideoViewLand != null) {
                lpVideoViewLand!!.height = ViewGroup.LayoutParams.MATCH_PARENT
                lpVideoViewLand!!.topMargin = 0
            }
            lpTimerLand = RelativeLayout.LayoutParams(lpTimerParam)
            if (lpTimerLand != null) {
                // The negative margin raises the timer by 30dp compared with its portrait
                // position.
                lpTimerLand!!.topMargin = Util.dip2px(requireContext(), -30f)
            }
            lpBarTitleLand = RelativeLayout.LayoutParams(lpBarTitleParam)
            // The title bar keeps its portrait params unchanged. The snapshot preview moves from
            // the right edge to the bottom, since the single-argument addRule sets TRUE.
            lpPicLayoutLand = RelativeLayout.LayoutParams(lpPicLayoutParam)
            if (lpPicLayoutLand != null) {
                lpPicLayoutLand!!.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            if (lpPicLayoutLand != null) {
                lpPicLayoutLand!!.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            KkLog.d("kcq","MonitorFragment-onConfigurationChanged-ORIENTATION_LANDSCAPE")
            // The fullscreen flag hides the status bar in landscape; the portrait branch clears
            // it.
            activity!!.window
                .setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            clIcControl!!.setBackgroundResource(R.drawable.bg_ic_controls)
            tvIcCall.visibility = View.GONE
            tvIcPicCapture!!.visibility = View.GONE
            tvIcVideoRecord.visibility = View.GONE
            tvIcVoiceSet!!.visibility = View.GONE
            barTitle!!.setTransparent(true)
            barTitle!!.visibility = View.VISIBLE
            tvTvTitle!!.setTextColor(Color.WHITE)
            // Arrow visibility: hidden with no devices; with one device, shown only when the
            // current TV is unbound, and left as it was when there is no current TV; always shown
            // with several devices. The portrait branch hides the whole title bar instead.
            if (DataCache.deviceList.isEmpty()) {
                if (ivTitle != null) {
                    ivTitle!!.visibility = View.GONE
                }
            } else if (DataCache.deviceList.size == 1) {
                //只有一个tv时，仅在已解绑状态下显示
                val currentTv = MonitorDeviceManager.currentTv
                if (currentTv != null) {
                    if (currentTv.isUnbind) {
                        if (ivTitle != null) {
                            ivTitle!!.visibility = View.VISIBLE
                        }
                    } else if (ivTitle != null) {
                        ivTitle!!.visibility = View.GONE
                    }
                }
            } else {
                //多个Tv则永远显示
                if (ivTitle != null) {
                    ivTitle!!.visibility = View.VISIBLE
                }
            }


            picLayout.layoutParams = lpPicLayoutLand
            icFullScreen!!.setImageResource(R.drawable.selector_ic_minisize)
            // The full-screen button is invisible in landscape, so leaving landscape goes through
            // back, the title bar or the sensor.
            icFullScreen!!.visibility = View.INVISIBLE
            viewVideoShade!!.layoutParams = lpVideoViewLand
            netEaseVideoView.layoutParams = lpVideoViewLand
            clIcControl!!.layoutParams = lpIcControlLand
            llPicCapture!!.layoutParams = lpPicCaptureLand
            llComcnt!!.layoutParams = lpComcntLand

            llVideoRecord!!.layoutParams = lpVideoRecordLand
            llVoiceSet!!.layoutParams = lpVoiceSetLand
            llTimer!!.layoutParams = lpTimerLand
            barTitle!!.layoutParams = lpBarTitleLand
            refreshIcons()

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            KkLog.d("kcq","MonitorFragment-onConfigurationChanged-ORIENTATION_PORTRAIT")
            activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            icFullScreen!!.setImageResource(R.drawable.selector_full_screen)
            icFullScreen!!.visibility = View.VISIBLE
            clIcControl!!.setBackgroundColor(Color.parseColor("#00000000"))
            barTitle!!.visibility = View.GONE
            tvIcCall.visibility = View.VISIBLE
            tvIcPicCapture!!.visibility = View.VISIBLE
            tvIcVideoRecord.visibility = View.VISIBLE
            tvIcVoiceSet!!.visibility = View.VISIBLE
            picLayout.layoutParams = lpPicLayoutPotrait
            netEaseVideoView.layoutParams = lpVideoViewPortrait
            viewVideoShade!!.layoutParams = lpVideoViewPortrait
            clIcControl!!.layoutParams = lpIcControlPotrait
            llPicCapture!!.layoutParams = lpPicCapturePotrait
            llVideoRecord!!.layoutParams = lpVideoRecordPotrait
            llComcnt!!.layoutParams = lpComcntPotrait
            llVoiceSet!!.layoutParams = lpVoiceSetPotrait
            llTimer!!.layoutParams = lpTimerPotrait
            barTitle!!.visibility = View.GONE
            refreshIcons() //初始icon状态
        }
        // The presenter is told now and once more 1000ms later, by which time the views have had a
        // layout pass with their new params.
        monitorPresenter.onViewOrientationChanged()
        // 再刷新一次
        launch {
            delay(1000)
            monitorPresenter.onViewOrientationChanged()
        }
    }

    private fun enableOrientationListener() {
        KkLog.d("kcq","MonitorFragment-enableOrientationListener-")
        // Skipped while the fragment is hidden, so a hidden monitor never rotates the activity.
        if (!isHidden) {
            mOrientationListener!!.enable()
        }
    }

    private fun disableOrientationListener() {
        // 朝向监听器失效
        KkLog.d("kcq","MonitorFragment-disableOrientationListener-")
        mOrientationListener!!.disable()
    }

    /**
     * Same mapping as onVoiceBtn but applied directly, without launch; onRefreshIcon uses it.
     */
    private fun setIcVoiceSetState(tvMicState: TvMicState) {
        when (tvMicState) {
            TvMicState.UNUSABLE -> icVoiceSet.setBackgroundResource(R.drawable.selector_ic_voice_mute)
            TvMicState.USABLE -> icVoiceSet.setBackgroundResource(R.drawable.selector_voice_on)
            TvMicState.PREPARING -> icVoiceSet.setBackgroundResource(R.drawable.selector_voice_preparing)
        }
    }

    override fun onStop() {
        super.onStop()
        KkLog.d("kcq", "MonitorFragment-onStop-")
        // Pairs with onShow, which onStart calls, so the presenter listener runs only between
        // start and stop.
        onHide()
        monitorPresenter.stopListener()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        KkLog.d("kcq", "MonitorFragment-onHiddenChanged-hidden:$hidden")
        // Becoming visible again only hides the floating icon. It neither calls onShow nor enables
        // the orientation listener, which waits for the next NORMAL state or first frame.
        if (hidden) {
            onHide()
        } else {
            FloatIconManager.hideFloatIcon()
        }
    }

    fun onShow() {
        // Order: clear the preview, leave landscape, paint the current state, then start listening
        // for changes.
        initData()
        setOrientationPotrait()
        initWithMonitorState(monitorPresenter.getMonitorInfo())
        monitorPresenter.startListener()
    }

    /**
     * Shared by onStop and onHiddenChanged. It stops rotation tracking and closes the snapshot
     * preview.
     */
    fun onHide() {
        disableOrientationListener()
        picLayout.dismiss()
    }

    fun onBackPressed(): Boolean {
        // Reads the real configuration, unlike onFullScreenClick. Returning false lets the caller
        // handle back normally.
        val orientation = activity!!.resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // As a tap back to portrait: the sensor keeps it and the next tap goes landscape.
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            mClick = true
            mIsLand = false
            mClickPort = false
            return true
        }
        return false
    }

    fun setOrientationLand() {
        // Same as a full-screen tap, so from landscape it goes back to portrait.
        onFullScreenClick()
    }

    fun setOrientationPotrait() {
        val orientation = activity!!.resources.configuration.orientation
        // Acts only in a landscape configuration. It then depends on onFullScreenClick toggling
        // away from landscape, which happens when mIsLand is true.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onFullScreenClick()
        }
    }

    private fun hideExceptionUi() {
        viewException.visibility = View.GONE
    }

    private fun showExceptionUI(exceptionType: ExceptionType) {
        dismissLoading()
        disableOrientationListener()
        // Requests portrait without touching mIsLand or the click flags; the listener has already
        // been disabled above.
        if (mIsLand) {
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Templates are filled with String.replace, which is case-sensitive, so each placeholder
        // must match its string resource exactly (XXX and YYY, xxxx or xxx, by case). The first
        // three cases dereference currentTv with !! and so need a current TV; the later cases fall
        // back to an empty name.
        when (exceptionType) {
            ExceptionType.TV_SWITCH_OFF -> {
                viewException.visibility = View.VISIBLE
                var error = ResourceUtil.getString(R.string.switch_off)
                error = error.replace(
                    "XXX", MonitorDeviceManager.currentTv!!.tvInfo.name
                )
                viewException.setTvException(error)
                viewException.hideButton(false)
            }

            ExceptionType.USER_DENIED -> {
                viewException.visibility = View.VISIBLE
                var error = ResourceUtil.getString(R.string.no_permit)
                error = error.replace(
                    "XXX",
                    MonitorDeviceManager.currentTv!!.tvInfo.name
                )
                error = error.replace(
                    "YYY",
                    MonitorDeviceManager.getCurrentTvManagerNickName()
                )
                viewException.setTvException(error)
                viewException.hideButton(false)
            }

            ExceptionType.EXCEPTION_OTHER -> {
                viewException.visibility = View.VISIBLE
                var error = ResourceUtil.getString(R.string.no_video_remind)
                error = error.replace(
                    "xxxx",
                    MonitorDeviceManager.currentTv!!.tvInfo.name
                )
                // EXCEPTION_OTHER is the only case that goes through setOtherTvException.
                viewException.setOtherTvException(error)
                viewException.hideButton(false)
            }

            ExceptionType.USER_UNBIND -> {

                // With no devices left, the activity moves to the device screen and no exception
                // view appears. Otherwise this is the only case that passes true to hideButton.
                if (DataCache.deviceList.size == 0) {
                    val activity = getActivity() as MainActivity?
                    if (activity != null) {
                        activity.setDeviceFragment()
                    }
                } else {
                    viewException.visibility = View.VISIBLE
                    var error = ResourceUtil.getString(R.string.unbinded_notify)

                    error = error.replace(
                        "xxx",
                        MonitorDeviceManager.currentTv?.tvInfo?.name ?: ""
                    )
                    viewException.setTvException(error)
                    viewException.hideButton(true)
                }
            }

            ExceptionType.EXCEPTION_NET -> {
                viewException.visibility = View.VISIBLE
                viewException.setTvException(ResourceUtil.getString(R.string.exception_net))
                viewException.hideButton(false)
            }

            ExceptionType.TV_CAMERA_CLOSE -> {
                viewException.visibility = View.VISIBLE
                viewException.setTvException(ResourceUtil.getString(R.string.exception_camera_closed))
                viewException.hideButton(false)
            }

            ExceptionType.TV_WITHOUT_CAMERA -> {
                viewException.visibility = View.VISIBLE
                viewException.setTvException(
                    ResourceUtil.getString(R.string.exception_without_camera)
                )
                viewException.hideButton(false)
            }

            ExceptionType.TV_CAMERA_CONFLICT -> {
                viewException.hideButton(false)
                viewException.visibility = View.VISIBLE
                var error = ResourceUtil.getString(R.string.exception_camera_conflict)
                error =
                    error.replace("xxx", MonitorDeviceManager.currentTv?.tvInfo?.name ?: "")
                viewException.setTvException(error)
            }

            ExceptionType.MEETING_MEMBER_OVERFLOW -> {
                viewException.hideButton(false)
                viewException.visibility = View.VISIBLE
                var error = ResourceUtil.getString(R.string.exception_meeting_member_overflow)
                error =
                    error.replace("xxx", MonitorDeviceManager.currentTv?.tvInfo?.name ?: "")
                viewException.setTvException(error)
            }

            else -> {}
        }
    }

    override fun onTvTitleItemClickListener(tvEntity: TvEntity?) {
        // A null entry only closes the popup. The title is then refreshed from currentTv, so it
        // shows whatever selectTv left current.
        popWindow!!.dismiss()
        tvEntity?.let { MonitorDeviceManager.selectTv(it) }

        tvTvTitle!!.text = MonitorDeviceManager.currentTv?.tvInfo?.name
    }

    private fun showLoading() {
        // Also disables refresh, so onBtnRetryClick cannot fire during loading.
        launch {
            KkLog.d("kcq","MonitorFragment-showLoading-")
            someBtnClickable(false)
            btnRefresh!!.isClickable = false
            viewLoad.show()
        }
    }

    private fun dismissLoading() {
        // Re-enables record, call, voice and refresh together; this is the usual path that makes
        // them clickable.
        launch {
            someBtnClickable(true)
            btnRefresh!!.isClickable = true
            viewLoad.dismiss()
        }
    }

    private fun showVideoShade(show: Boolean) {
        // Both calls in this class pass false.
        if (show) {
            viewVideoShade!!.visibility = View.VISIBLE
        } else {
            viewVideoShade!!.visibility = View.GONE
        }
    }

    /**
     * UNUSABLE shows the mute drawable, USABLE the voice-on drawable and PREPARING the preparing
     * drawable.
     */
    override fun onVoiceBtn(state: TvMicState) {
        launch {
            when (state) {
                TvMicState.UNUSABLE -> icVoiceSet.setBackgroundResource(R.drawable.selector_ic_voice_mute)
                TvMicState.USABLE -> icVoiceSet.setBackgroundResource(R.drawable.selector_voice_on)
                TvMicState.PREPARING -> icVoiceSet.setBackgroundResource(R.drawable.selector_voice_preparing)
            }
        }
    }

    /**
     * Shows a fixed starting text in the time field until the first onRecordTime replaces it.
     * Unlike onVideoRecordStop, it runs directly rather than inside launch.
     */
    override fun onVideoRecordStart() {
        tvIcVideoRecord.setText(R.string.stop_video_record)
        icVideoRecord.setBackgroundResource(R.drawable.ic_video_record_stop_selector)
        icVideoRecordTime.visibility = View.VISIBLE
        tvVideoRecordTime.visibility = View.VISIBLE
        tvVideoRecordTime.text = "开始"
        toast(getString(R.string.video_record_start))
    }

    override fun onVideoRecordStop() {
        KkLog.d("kcq","MonitorFragment-onVideoRecordStop-")
        // Also re-enables the record button, matching initIcon's non-recording branch.
        launch {
            toast(getString(R.string.video_record_finish))
            tvIcVideoRecord.setText(R.string.video_record)
            icVideoRecord.setBackgroundResource(R.drawable.ic_video_record_selector)
            tvVideoRecordTime.visibility = View.GONE
            icVideoRecordTime.visibility = View.GONE
            icVideoRecord.isClickable = true
        }
    }

    override fun onRecordTime(time: Long) {
        launch {
            // Each tick replaces the whole text with Util.getFormatMS output.
            tvVideoRecordTime.text = Util.getFormatMS(time)
        }
    }

    override fun onCallStop() {
        launch {
            toast(getString(R.string.toast_stop_comcnt))
            // Hides the call timer views through the NO_CALL branch.
            setIcCallState(CallState.NO_CALL)
        }
    }

    override fun onCallStart() {
        launch {
            setIcCallState(CallState.CALLING)
        }
    }

    override fun onCallPreparing() {
        launch {
            setIcCallState(CallState.PREPARING)

        }
    }

    override fun onCallTime(time: Long) {
        launch {
            // The same field carries the waiting text during PREPARING, and the next tick
            // overwrites it.
            tvCallTime.text = Util.getFormatMS(time)
        }
    }

    override fun onFirstFrameAvailable(rtcType: RtcFactory.RtcType) {
        // Clears the overlays, binds the TextureViewRender to the presenter, and chooses its
        // visibility by rtcType. SEEU makes it INVISIBLE, which keeps its layout space; any other
        // type leaves visibility unchanged. The listener is enabled last, so the sensor drives
        // rotation only once video has arrived.
        launch {
            KkLog.d("kcq","MonitorFragment-onFirstFrameAvailable-rtcType:${rtcType.name}")
            showVideoShade(false)
            dismissLoading()
            monitorPresenter.setTvVideoView(netEaseVideoView)
            hideExceptionUi()
            when (rtcType) {
                RtcFactory.RtcType.SEEU -> {
                    showSeeUView()
                }
                RtcFactory.RtcType.NETEASE -> {
                    showNetEaseView()
                }
                else -> {}
            }
            enableOrientationListener()
        }
    }

    private fun showSeeUView() {
        netEaseVideoView.visibility = View.INVISIBLE
    }

    private fun showNetEaseView() {
        netEaseVideoView.visibility = View.VISIBLE
    }

    override fun onAvRecordRealStart() {
        // Makes the record button clickable directly, without launch.
        icVideoRecord.isClickable = true
    }

    override fun onSnapShotResult(filePath: String) {
        // The success toast is shown before the file is read. The stream is closed by use even
        // when decoding throws.
        toast(getString(R.string.snapShot_success))
        launch {
            // Only a missing file is caught; a stream that cannot be decoded gives a null bitmap
            // and clears the preview image.
            try {
                val bitmap = FileInputStream(filePath).use { BitmapFactory.decodeStream(it) }
                ivPic.setImageBitmap(bitmap)
                picLayout.startAnimation(
                    netEaseVideoView,
                    netEaseVideoView.width,
                    netEaseVideoView.left,
                    netEaseVideoView.top,
                    filePath
                )
            } catch (ex: FileNotFoundException) {
                KkLog.d("kcq", "MonitorFragment-onSnapShotResult-exception:${ex.message}")
                ex.printStackTrace()
            }
        }
    }

    override fun onRefreshIcon(callState: CallState, tvMicState: TvMicState) {
        // Unlike the other state callbacks, this updates the views directly, without launch.
        setIcVoiceSetState(tvMicState)
        setIcCallState(callState)
    }

    override fun onTvVideoReport(hasVideo: Boolean) {
        KkLog.d("kk","MonitorFragment-onTvVideoReport-hasVideo:${hasVideo}")
        // Maps the video report onto the loading overlay, and with it the clickability of the
        // buttons and refresh.
        if (hasVideo){
            dismissLoading()
        } else {
            showLoading()
        }
    }

    /**
     * 通话按钮更新,和文字更新
     *
     * @param callState 通话状态
     */
    private fun setIcCallState(callState: CallState) {
        // PREPARING already shows the stop icon and label, and a tap in that state still goes to
        // callFun. CALLING shows the time views but leaves their text to onCallTime, while NO_CALL
        // hides them.
        when (callState) {
            CallState.CALLING -> {
                icCall.setBackgroundResource(R.drawable.ic_comcnt_stop_selector)
                tvIcCall.setText(R.string.stop_comcnt)
                icCallTime.visibility = View.VISIBLE
                tvCallTime.visibility = View.VISIBLE
            }

            CallState.NO_CALL -> {
                icCallTime.visibility = View.GONE
                tvCallTime.visibility = View.GONE
                icCall.setBackgroundResource(R.drawable.ic_comcnt_selector)
                tvIcCall.setText(R.string.comcnt)
            }

            CallState.PREPARING -> {
                icCall.setBackgroundResource(R.drawable.ic_comcnt_stop_selector)
                tvIcCall.setText(R.string.stop_comcnt)
                icCallTime.visibility = View.VISIBLE
                tvCallTime.text = "通话等待中"
                tvCallTime.visibility = View.VISIBLE
            }
        }
    }

    override fun onLowStorageSpaceWarning() {
    }

    companion object {
        /**
         * Takes no arguments bundle; all state comes from the presenter and MonitorDeviceManager.
         */
        fun newInstance(): MonitorFragment {
            return MonitorFragment()
        }
    }
}
