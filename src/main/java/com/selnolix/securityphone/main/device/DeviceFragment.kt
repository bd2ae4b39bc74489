/*
 * Shows the user's bound TV devices and reacts to taps on devices and on the scan button. A tap on
 * a device either opens monitoring directly, or shows a loading dialog and asks the presenter for
 * the TV's manager; the reply comes back through onGetTvManager and ends in a notice dialog. When
 * the presenter returns the bound-device list, it replaces the shared DataCache.deviceList. scan()
 * reads that list to enforce its device limit before it opens the scanner.
 */
package com.selnolix.securityphone.main.device

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.selnolix.securityphone.R
import com.selnolix.securityphone.base.BaseActivity
import com.selnolix.securityphone.base.BaseFragment
import com.selnolix.securityphone.entity.event.RefreshDeviceEvent
import com.selnolix.securityphone.login.LoginActivity
import com.selnolix.securityphone.main.device.newScan.NewScanActivity
import com.selnolix.securityphone.main.monitor.MonitorActivity
import com.selnolix.securityphone.network.entity.TvEntity
import com.selnolix.securityphone.network.entity.TvManagerEntity
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.support.OnItemClickListener
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.widget.dialog.CommonDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class DeviceFragment : BaseFragment(), DeviceView {

    /**
     * Built during field initialization with this fragment's lifecycle, which the base presenter
     * receives along with the view callbacks.
     */
    private val presenter: DevicePresenter = DevicePresenter.Impl(this, lifecycle)

    companion object {
        fun newInstance() = DeviceFragment()
    }

    /**
     * The lazy adapter and the views below use non-null asserts on context and view, so they must
     * first be read after the content view exists, as initListener does; reading them earlier
     * throws.
     */
    private val adapter by lazy {
        DeviceAdapter(context!!)
    }

    private val btnScan: Button by lazy {
        view!!.findViewById<Button>(R.id.btn_scan)
    }

    private val tvAllDevice: TextView by lazy {
        view!!.findViewById<TextView>(R.id.tv_all_device)
    }

    private val tvNoDevice: TextView by lazy {
        view!!.findViewById<TextView>(R.id.tv_no_device)
    }

    private val viewBg: View by lazy {
        view!!.findViewById<View>(R.id.view_bg)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_device, container, false)

    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        initData()
        initListener()
    }

    /**
     * The presenter calls this after a successful fetch; when scan is true, it goes straight on to
     * the scanner once the fresh list is cached.
     */
    override fun onGetBoundTvDevice(tvEntityList: List<TvEntity>, scan: Boolean) {
        Log.i("devtag", "onGetBoundTvDevice-scan:$scan");
        dismissLoadingDialog()
        // Clearing before adding replaces the cache instead of appending to it, so a refetch of 3
        // devices leaves exactly 3 entries for scan() to count.
        DataCache.deviceList.clear()
        DataCache.deviceList.addAll(tvEntityList)
        if (scan) {
            scan()
        }
    }

    override fun onGetBoundTvDeviceError(message: String?, t: Throwable?) {
        dismissLoadingDialog()
        message?.let { toast(it) }
    }

    private fun initListener() {
        adapter.onItemClickListener = object : OnItemClickListener {
            override fun onClick(position: Int) {
                // A position with no data gives null, and the tap is ignored.
                adapter.getData(position)
                    ?.let {
                        // There are three outcomes. If TV sharing is off, a notice names the TV.
                        // If sharing is on and the user is permitted, monitoring opens with the
                        // stored openId converted to a Long. If sharing is on but the user is not
                        // permitted, the manager is queried.
                        if (it.isTvOpenPermission) {
                            if (it.isPermitted) {
                                MonitorActivity.launch(context!!, it.name, UserPreference.openId.toLong(), it.sn)
                            } else {
                                // onGetTvManager dismisses this loading dialog, and the presenter
                                // calls it on both success and error.
                                showLoading(getString(R.string.loading))
                                presenter.getManagerInfo(it.sn, it.name)
                            }
                        } else {
                            // The resource text contains an "xxx" placeholder, which is replaced
                            // with the device name.
                            val message = ResourceUtil.getString(R.string.tv_not_open_permission)
                                .replace("xxx", it.name)
                            CommonDialog(activity!!)
                                .setTitle(getString(R.string.notify))
                                .setMessage(message)
                                .hideNegativeButton()
                                .setDialogCancelable(false)
                                .show()
                        }
                    }
            }
        }

        // Logged-out users are sent to the login screen with an empty result callback; only
        // logged-in users reach scan().
        btnScan.setOnClickListener {
        if (!DataCache.isLogin) {
            (activity as BaseActivity).startActivityForResult(LoginActivity::class.java) {
            }
        } else {
            scan()
        }
        }

}

    private fun scan() {
        val bindTvSize = DataCache.deviceList.size
        // The scanner is refused once the cache holds 50 or more entries; with 49 cached, it
        // proceeds.
        if (bindTvSize >= 50) {
            toast(ResourceUtil.getString(R.string.you_can_just_bind_three_devices))
            return;
        }
        // The lambda runs when camera permission is not granted and shows a toast.
        NewScanActivity.startNewScanActivity(this.activity, {
            toast("未获得使用摄像头权限，将会导致系统某些功能无法运行，请在 设置-应用-权限 中授予")
        }, false)
    }

    override fun onGetTvManager(tvManagerEntity: TvManagerEntity?, name: String) {
        val message: String
        // A null manager covers both a failed request and an empty result; both fall back to the
        // same not-open notice used for taps.
        if (tvManagerEntity != null) {
            // xxx: TV name, yyy: manager nickname, zzz: manager user name
            message = ResourceUtil.getString(R.string.you_do_not_have_permission_please_contact_manager)
                .replace("xxx", name).replace("yyy", tvManagerEntity.nickName)
                .replace("zzz", tvManagerEntity.userName)
        } else {
            message = ResourceUtil.getString(R.string.tv_not_open_permission).replace("xxx", name)
        }
        dismissLoadingDialog()
        CommonDialog(activity!!)
            .setTitle(getString(R.string.notify))
            .setMessage(message)
            .hideNegativeButton()
            .setDialogCancelable(false)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Registering on resume and unregistering on pause means events reach this fragment only
        // while it is resumed, and it is never registered twice in a row.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    private fun initData() {
    }

    @Subscribe
    fun onRefreshDeviceEvent(event: RefreshDeviceEvent) {
    }
}
