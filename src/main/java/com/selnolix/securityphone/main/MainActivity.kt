/*
 * Hosts three pages (device, monitor and user) in one container and switches between them by
 * hiding all three and showing one. Whether the device or the monitor page appears depends on
 * whether MonitorDeviceManager.currentTv is set, checked at start, on bottom-button taps and on
 * SetDeviceEvent messages from EventBus. The title bar, the TV name and its drop-down arrow are
 * rebuilt by updateTitle each time a page is shown. EventBus registration runs from
 * onCreate/onStart to onStop, and onDestroy stops DeviceManager and disconnects MQTT.
 */
package com.selnolix.securityphone.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.selnolix.securityphone.R
import com.selnolix.securityphone.base.BaseActivity
import com.selnolix.securityphone.base.BaseFragment
import com.selnolix.securityphone.common.SetNickNameActivity
import com.selnolix.securityphone.common.SetPasswordFragment
import com.selnolix.securityphone.main.about.UserFragment
import com.selnolix.securityphone.main.about.device_manage.DeviceManageActivity
import com.selnolix.securityphone.main.device.DeviceFragment
import com.selnolix.securityphone.main.monitor.MonitorFragment
import com.selnolix.securityphone.main.monitor.TvTitleItemListener
import com.selnolix.securityphone.main.monitor.TvtitlePopWindow
import com.selnolix.securityphone.main.monitor.permission.MonitorDeviceManager
import com.selnolix.securityphone.main.nrtc.FloatIconManager
import com.selnolix.securityphone.main.nrtc.MonitorManager
import com.selnolix.securityphone.main.nrtc.event.SetDeviceEvent
import com.selnolix.securityphone.main.nrtc.model.MonitorState
import com.selnolix.securityphone.network.entity.TvEntity
import com.selnolix.securityphone.network.mqtt.MqttManager
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.support.DeviceManager
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.support.ktxRunOnUi
import com.selnolix.securityphone.utils.KkLog
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.utils.Util
import com.selnolix.securityphone.widget.TextImageView
import com.selnolix.securityphone.widget.TitleBar
import com.selnolix.securityphone.widget.dialog.CommonDialog
import com.selnolix.securityphone.widget.dialog.PrivacyDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MainActivity : BaseActivity(), TvTitleItemListener {

    /**
     * FLOAT_PERMISSION_CODE is the request code passed when opening the overlay permission screen
     * in requestPermission.
     */
    companion object {
        const val DEFAULT_FRAGMENT = 0
        const val MONITOR_FRAGMENT = 1
        const val ABOUT_FRAGMENT = 2
        const val FLOAT_PERMISSION_CODE = 3
    }

    private var leftFragment = DEFAULT_FRAGMENT

    private lateinit var btnBottom: LinearLayout
    private lateinit var fl: FrameLayout

    private val titleBar by lazy { findViewById<TitleBar>(R.id.title_bar) }
    private val btnDevice by lazy { findViewById<TextImageView>(R.id.btn_device) }
    private val btnAbout by lazy { findViewById<TextImageView>(R.id.btn_about) }

    private val ivTvTitle by lazy { findViewById<ImageView>(R.id.iv_title) }
    private val tvTvTitle by lazy { findViewById<TextView>(R.id.tv_tvinfo) }

    private lateinit var popWindow: TvtitlePopWindow
    /**
     * Set to true by the about button and back to false by the device button.
     */
    private var currentAbout = false

    /**
     * Created on first use and added to the container once by initFragment; after that only
     * hide/show changes its visibility, so the instance and its state are kept.
     */
    val deviceFragment by lazy { DeviceFragment.newInstance() }

    private val userFragment by lazy { UserFragment.newInstance() }

    val monitorFragment by lazy { MonitorFragment.newInstance() }

    /**
     * Stack of pages for the user side; getTopRightFragment returns its last entry. In this file
     * only userFragment is ever added.
     */
    private val rightFragmentList = ArrayList<BaseFragment>()

    /**
     * Changes only inside setCurrentFragment, and only when the target page is already added, so
     * it stays null until the first successful switch.
     */
    var currentFragment: Fragment? = null
        private set


    override fun onCreate(savedInstanceState: Bundle?) {
        KkLog.d(
            "kcq",
            "MainActivity-onCreate-DeviceInfo:${Build.MODEL},${Build.BOARD},${Build.BRAND}"
        )
        // The pages of a saved state are not restored: initFragment adds this activity's own three,
        // and restored ones beside them would be pages nothing tracks or hides.
        super.onCreate(null)
        ResourceUtil.setCustomDensity(this, this.application, 375)
        setContentView(R.layout.activity_main)
        popPrivacyDialog()
        initListener()
        initFragment()
        initData()
        // The guard is needed because onStart registers as well, and EventBus throws if the same
        // subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStart() {
        KkLog.d("kcq", "MainActivity-onStart-")
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Events posted while stopped are missed, since onStop unregisters, so a TV chosen in the
        // meantime is caught here by moving from the device page to the monitor page. The null
        // branch covers a first switch in initData that found its page not yet added.
        if (MonitorDeviceManager.currentTv != null && currentFragment is DeviceFragment) {
            setCurrentFragment(monitorFragment)
        } else {
            if (currentFragment == null) {
                setCurrentFragment(
                    if (MonitorDeviceManager.currentTv != null) monitorFragment else deviceFragment
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        // An extra of 1 acts like a tap on the device button: the button colours reset and the
        // device or monitor page is chosen by currentTv. A missing extra reads as 0 and does
        // nothing.
        if (intent.getIntExtra("FLAG_SERVICE", 0) == 1) {
            btnDevice.performClick()//监控界面
        }
    }

    private fun initData() {
        btnBottom = findViewById(R.id.btn_bottom)
        // btnBottom and fl must be set here before any rotation, because onConfigurationChanged
        // uses them.
        fl = findViewById(R.id.fl_content)
        rightFragmentList.add(userFragment)
        if (MonitorDeviceManager.currentTv == null) {
            KkLog.d("kcq", "MainActivity-initData-tv null")
            setCurrentFragment(deviceFragment)
        } else {
            setCurrentFragment(monitorFragment)
        }
        titleBar.showBack(false)
        // The dialog cannot be cancelled and has no negative button, so a logged-in user with an
        // empty nick name can only go on to SetNickNameActivity.
        if (DataCache.isLogin && UserPreference.nickName.isEmpty()) {
            CommonDialog(this)
                .setDialogCancelable(false)
                .hideNegativeButton()
                .setPositiveClickListener {
                    it.dismiss()
                    startActivity(SetNickNameActivity::class.java)
                }
                .setMessage(ResourceUtil.getString(R.string.notify_set_nick_name))
                .show()
        }
    }

    private fun initFragment() {
        KkLog.d("kcq", "MainActivity-initFragment-")
        // All three pages share fl_content; they are added once, and later switches only hide and
        // show them.
        supportFragmentManager.beginTransaction()
            .add(R.id.fl_content, deviceFragment)
            .add(R.id.fl_content, monitorFragment)
            .add(R.id.fl_content, userFragment)
            .commit()
        hideAllFragment()
    }

    private fun hideAllFragment() {
        hideFragment(userFragment)
        hideFragment(deviceFragment)
        hideFragment(monitorFragment)
    }

    private fun hideFragment(fragment: BaseFragment) {
        KkLog.d(
            "kcq",
            "MainActivity-hideFragment-fragment:${fragment.javaClass.name},isAdded:${fragment.isAdded}"
        )
        // A page that is not yet added is skipped. Each hide is committed as its own transaction.
        if (fragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .hide(fragment)
                .commit()
        }
    }

    private fun initListener() {
        btnDevice.setOnClickListener {
            currentAbout = false
            btnDevice.setTextColor(ResourceUtil.getColor(R.color.blue))
            btnDevice.setTopDrawable(R.drawable.ic_device_select)
            btnAbout.setTextColor(ResourceUtil.getColor(R.color.light_gray_2))
            btnAbout.setTopDrawable(R.drawable.ic_about_nomal)
            // With no current TV the device list is shown; otherwise the monitor page is shown and
            // its onShow is called after the switch.
            if (MonitorDeviceManager.currentTv == null) {
                setCurrentFragment(deviceFragment)
            } else {
                setCurrentFragment(monitorFragment)
                monitorFragment.onShow()
            }
            titleBar.showBack(false)
        }

        btnAbout.setOnClickListener {
            currentAbout = true
            btnAbout.setTextColor(ResourceUtil.getColor(R.color.blue))
            btnAbout.setTopDrawable(R.drawable.ic_about_select)
            btnDevice.setTextColor(ResourceUtil.getColor(R.color.light_gray_2))
            btnDevice.setTopDrawable(R.drawable.ic_device_nomal)
            // Shows the top user-side page; the floating icon appears only when the monitor state
            // is NORMAL.
            setCurrentFragment(getTopRightFragment())
            if (MonitorManager.getMonitorInfo().monitorState == MonitorState.NORMAL) {
                FloatIconManager.showFloatIcon()
            }
        }

        userFragment.setOnItemClickListener(object : UserFragment.OnItemClickListener {
            override fun onItemClick(entity: TvEntity) {
                val intent = DeviceManageActivity.getIntent(
                    this@MainActivity,
                    entity.sn,
                    entity.name,
                    entity.isAdmin,
                    entity.isPermitted
                )
                // DeviceManager is restarted only when the management screen returns RESULT_OK;
                // any other result leaves it unchanged.
                startActivityForResult(intent) { resultCode ->
                    if (resultCode == Activity.RESULT_OK) {
                        DeviceManager.start()
                    }
                }
            }
        })

        ivTvTitle.setOnClickListener {
            onTvTitleClick(tvTvTitle)
        }
        tvTvTitle.setOnClickListener {
            onTvTitleClick(it)
        }
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    private fun popPrivacyDialog() {
        val settings = getSharedPreferences("data", Context.MODE_PRIVATE)
        // A missing key counts as not agreed, so the dialog appears until something stores true
        // under "privacy" in the "data" preferences; this file never writes it.
        val agreed = settings.getBoolean("privacy", false)
        if (!agreed) PrivacyDialog(this, R.layout.privacy_pop).show()
    }

    override fun onBackPressed() {
        // On the monitor page that page handles back first, and the activity closes only if it
        // returns false. On any other page the cached device list is cleared and the activity
        // finishes at once.
        if (currentFragment == monitorFragment) {
            if (!monitorFragment.onBackPressed()) {
                DataCache.deviceList.clear()
                finish()
            }
            return
        }
        DataCache.deviceList.clear()
        finish()
    }

    private fun getTopRightFragment(): BaseFragment {
        // If the stack is empty, userFragment is pushed again, so a page is always returned.
        return if (rightFragmentList.isEmpty()) {
            rightFragmentList.add(userFragment)
            userFragment
        } else {
            rightFragmentList.last()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("kcq", "MainActivity onDestroy")
        // Ends device handling and the MQTT connection along with the activity.
        DeviceManager.finish()
        MqttManager.disconnect()
    }

    private fun updateTitle() {
        // The set-password title is used when that page is on top; otherwise the about button's
        // label is used. Back is shown for any top page except UserFragment.
        titleBar.setTitle(
            if (getTopRightFragment() is SetPasswordFragment) ResourceUtil.getString(R.string.set_password)
            else btnAbout.text.toString()
        )
        titleBar.showBack(getTopRightFragment() !is UserFragment)
    }

    private fun onTvTitleClick(view: View) {
        val deviceList = DataCache.deviceList
        val data = ArrayList<TvEntity>()
        // Offers every cached device except the current one, matched by sn. With no current TV the
        // list stays empty and no popup opens.
        MonitorDeviceManager.currentTv?.tvInfo?.let {
            KkLog.d("kcq", "MainActivity-onTvTitleClick-")
            for (tv in deviceList) {
                if (tv.sn != it.sn) {
                    data.add(tv)
                }
            }
        }

        KkLog.d("kcq", "MainActivity-onTvTitleClick-")
        if (data.size > 0) {
            popWindow = TvtitlePopWindow(this, data, this)
            // Measuring with UNSPECIFIED gives measuredWidth before the popup is shown, and that
            // width is needed to centre it.
            popWindow.contentView.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
            )
            // The x offset centres the popup under the title: a 200 px view and a 300 px popup
            // give (200 - 300) / 2 = -50, so it sticks out 50 px on each side. The y offset is 10
            // dp converted to pixels.
            popWindow.showAsDropDown(
                view,
                (view.width - popWindow.contentView.measuredWidth) / 2, Util.dip2px(
                    this,
                    10F
                )
            )
        }
    }

    override fun onTvTitleItemClickListener(tvEntity: TvEntity?) {
        // A null entry only closes the popup. Either way the monitor title is rebuilt so the name
        // shown matches MonitorDeviceManager.currentTv.
        popWindow.dismiss()
        tvEntity?.let {
            MonitorDeviceManager.selectTv(it)
        }
        updateTitle(monitorFragment)
    }

    private fun updateTitle(baseFragment: BaseFragment?) {
        if (baseFragment is DeviceFragment) {
            titleBar.setTitle(ResourceUtil.getString(R.string.app_name))
            tvTvTitle.visibility = View.GONE
            ivTvTitle.visibility = View.GONE
        } else if (baseFragment is MonitorFragment) {
            titleBar.setTitle("")
            tvTvTitle.visibility = View.VISIBLE
            tvTvTitle.text = MonitorDeviceManager.currentTv?.tvInfo?.name
            // The arrow for switching TVs appears when there are two or more cached devices. With
            // exactly one device it appears only if the current TV isUnbind, and if currentTv is
            // null it is left as it was. With none it is hidden.
            if (DataCache.deviceList.isEmpty()) {
                ivTvTitle.visibility = View.GONE
            } else {
                if (DataCache.deviceList.size == 1) {
                    MonitorDeviceManager.currentTv?.let {
                        if (it.isUnbind) {
                            ivTvTitle.visibility = View.VISIBLE
                        } else {
                            ivTvTitle.visibility = View.GONE
                        }
                    }
                } else {
                    ivTvTitle.visibility = View.VISIBLE
                }
            }
        } else if (baseFragment is UserFragment) {
            // Any other page type leaves the title and TV views as they were; only the back button
            // is reset below.
            titleBar.setTitle("我的")
            tvTvTitle.visibility = View.GONE
            ivTvTitle.visibility = View.GONE
        }
        titleBar.showBack(false)
    }

    /**
     * With no thread mode given, EventBus calls this on the posting thread, so page switches are
     * pushed to the UI thread. A device moves the device page to the monitor page and no device
     * moves it back; the user page is never changed by this event.
     */
    @Subscribe
    fun onEvent(event: SetDeviceEvent) {
        KkLog.d(
            "kcq",
            "MainActivity-onEvent-device is null:${event.isDeviceNull},Thread:${Thread.currentThread().name}"
        )
        if (!event.isDeviceNull) {
            if (currentFragment is DeviceFragment) {
                Log.d("kcq", "change monitorFragment")
                ktxRunOnUi {
                    setCurrentFragment(monitorFragment)
                }
            }
        } else {
            if (currentFragment is MonitorFragment) {
                Log.d("kcq", "change monitorFragment")
                ktxRunOnUi {
                    setCurrentFragment(deviceFragment)
                }
            }
        }
    }

    fun setDeviceFragment() {
        KkLog.d("kcq", "MainActivity-setDeviceFragment-")
        setCurrentFragment(deviceFragment)
    }

    /**
     * Every page is hidden first, then the target is shown in a separate commit. If the target is
     * not added yet, all pages stay hidden and neither currentFragment nor the title changes.
     */
    internal fun setCurrentFragment(fragment: BaseFragment) {
        KkLog.d(
            "kcq",
            "MainActivity-setCurrentFragment-fragment:${fragment.javaClass.name},isAdded:${fragment.isAdded}"
        )
        hideAllFragment()
        if (fragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .show(fragment)
                .commit()
            currentFragment = fragment
            updateTitle(fragment)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d("kcq", "activity config change")
        newConfig.let {
            // Landscape gives the whole screen to the container by hiding the title and bottom
            // bars.
            if (it.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
                titleBar.visibility = View.GONE
                btnBottom.visibility = View.GONE
                fl.layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
                fl.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
            } else if (it.orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
                // Portrait sets the height back to 0 and shows both bars again; the width keeps
                // the MATCH_PARENT set in landscape.
                fl.layoutParams.height = 0
                btnBottom.visibility = View.VISIBLE
                titleBar.visibility = View.VISIBLE
            }
        }
    }

    private fun requestPermission() {
        Log.d("kcq", "requestPermission")
        // The dialog is offered only when the ROM check fails and, on Android M and above,
        // overlays are also not allowed; below M nothing is shown. The positive button opens the
        // overlay settings for this package.
        if (!Util.commonROMPermissionCheck(this)) {
            Log.d("kcq", "has not float permission")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                CommonDialog(this)
                    .setDialogCancelable(false)
                    .setNegativeClickListener { dialog ->
                        dialog.dismiss()
                    }
                    .setPositiveClickListener {
                        it.dismiss()
                        startActivityForResult(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName")
                            ),
                            FLOAT_PERMISSION_CODE
                        )
                    }
                    .setMessage(ResourceUtil.getString(R.string.permission_floatview_request))
                    .show()
            }
        } else {
            Log.i("kcq", "MainActivity-requestPermission-already has floatPermission")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is passed to the base class unchanged, including ones for
        // FLOAT_PERMISSION_CODE.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
