/*
 * Scans a device QR code, either live from the camera view or from an image picked in the photo
 * album, and turns it into a device bind. decodeCode checks the text and extracts sn.
 * ScanPresenter.isFirst then fetches the server's answer for that sn, and addDevice either opens
 * the password screen (admin) or calls AddDevicePresenter directly. Both presenters report back
 * through the ScanView and AddDeviceView callbacks implemented here. The camera is stopped while a
 * request runs, and each failure callback restarts the camera and spotting.
 */
package com.selnolix.securityphone.main.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import com.githang.statusbar.StatusBarCompat
import com.selnolix.securityphone.R
import com.selnolix.securityphone.base.BaseActivity
import com.selnolix.securityphone.main.device.add_device.AddDevicePresenter
import com.selnolix.securityphone.main.device.add_device.AddDeviceView
import com.selnolix.securityphone.main.device.add_device.SetPasswordAndAddDeviceActivity
import com.selnolix.securityphone.main.device.photo.PhotoAlbumActivity
import com.selnolix.securityphone.network.entity.ScanResultEntity
import com.selnolix.securityphone.support.DeviceManager
import com.selnolix.securityphone.support.QrDecoder
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.utils.PermissionUtil
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.utils.UMEventStatistics
import com.selnolix.securityphone.widget.TitleBar
import com.selnolix.securityphone.widget.dialog.CommonDialog
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import kotlinx.coroutines.launch

class ScanActivity : BaseActivity(), ScanView, AddDeviceView {

    /**
     * The flag passed here is read back in onBindSuccess to log an extra statistics event when the
     * scan was opened from the user screen.
     */
    companion object {
        private const val IS_USER_FRAGMENT = "is-user-fragment"
        fun startActivity(context: Context, isUserFragment: Boolean) {
            val intent = Intent(context, ScanActivity::class.java).putExtra(IS_USER_FRAGMENT, isUserFragment)
            context.startActivity(intent)
        }
    }

    /**
     * True when the code being handled came from an album image. It is set just before each
     * decodeCode call, and onBindSuccess uses it to pick the event name.
     */
    private var isPhoto = false

    private val scanView: ZXingView by lazy {
        findViewById<ZXingView>(R.id.zxing_view)
    }
    private val titleBar: TitleBar by lazy {
        findViewById<TitleBar>(R.id.title_bar)
    }

    private val btnPhotoAlbum: TextView by lazy {
        findViewById<TextView>(R.id.btn_photo_album)
    }

    private val presenter: ScanPresenter = ScanPresenter.Impl(this, lifecycle)
    private val addDevicePresenter: AddDevicePresenter = AddDevicePresenter.Impl(this, lifecycle)

    /**
     * Set by decodeCode before isFirst is requested and reused by addDevice, so it always holds
     * the sn of the latest accepted code.
     */
    private var sn = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        // Lays content out behind the status bar, which is then painted black below.
        val option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.systemUiVisibility = option
        setContentView(R.layout.activity_scan)
        StatusBarCompat.setStatusBarColor(this, ResourceUtil.getColor(R.color.total_black))
        titleBar.setOnClickListener {
            finish()
        }
        // The album opens only once storage permission is granted. Only a RESULT_OK result
        // carrying a "path" extra is decoded as a photo.
        btnPhotoAlbum.setOnClickListener {
            PermissionUtil.doWithStoragePermission(this) {
                if (it) {
                    startActivityForResult(PhotoAlbumActivity::class.java) { resultCode, data ->
                        Log.e("qrdebug", "---------resultCode:$resultCode")
                        if (resultCode == Activity.RESULT_OK) {
                            Log.e("qrdebug", "path-" + data.getStringExtra("path"))
                            data.getStringExtra("path")?.let {
                                decodePhoto(it)
                            }
                        }
                    }
                }
            }
        }
        loadingDialog.setShadow()
        initScanView()
    }

    private fun initScanView() {
        scanView.setDelegate(object : QRCodeView.Delegate {
            // A null result is ignored, so nothing changes and the view keeps its current state.
            override fun onScanQRCodeSuccess(result: String?) {
                Log.i("qrdebug", "onScanQRCodeSuccess-:$result")
                result?.let {
                    isPhoto = false
                    decodeCode(it)
                }
            }

            override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
            }

            override fun onScanQRCodeOpenCameraError() {
            }
        })
    }

    /**
     * The reply's isAdmin decides which bind path addDevice takes.
     */
    override fun onGetIsFirstSuccess(result: ScanResultEntity) {
        dismissLoadingDialog()
        addDevice(result.isAdmin, result.tvName)
    }

    /**
     * Both the server message and the throwable's message may be toasted. The camera is restarted
     * because decodeCode stopped it before sending the request.
     */
    override fun onGetIsFirstFailed(message: String?, t: Throwable?) {
        dismissLoadingDialog()
        message?.let {
            toast(it)
        }
        t?.let {
            toast(it.message ?: "发生未知错误")
        }
        scanView.startCamera()
        scanView.startSpotAndShowRect()
    }

    /**
     * For an admin, the password screen performs the bind; its RESULT_OK is passed on to this
     * activity's caller, and any other result resumes scanning. A non-admin is bound here with an
     * empty last argument, and the outcome arrives through onBindSuccess or onBindError.
     */
    private fun addDevice(isAdmin: Boolean, deviceName: String) {
        if (isAdmin) {
            startActivityForResult(
                SetPasswordAndAddDeviceActivity.getIntent(this, isAdmin, sn, deviceName, UserPreference.nickName)
            ) {
                if (it == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    scanView.startCamera()
                    scanView.startSpotAndShowRect()
                }
            }
        } else {
            showLoading(ResourceUtil.getString(R.string.adding_device))
            addDevicePresenter.addDevice(sn, isAdmin, UserPreference.nickName, "")
        }
    }

    /**
     * Decoding runs inside a coroutine behind a loading dialog. A null or empty result shows the
     * not-found dialog instead of calling decodeCode.
     */
    internal fun decodePhoto(path: String) {
        launch {
            showLoading(ResourceUtil.getString(R.string.decoding_qr_code), false)
            val code = QrDecoder.decode(path)
            dismissLoadingDialog()
            Log.e("qrdebug", "decodePhoto-code:$code")
            if (TextUtils.isEmpty(code)) {
                showDialog(ResourceUtil.getString(R.string.qr_code_not_found))
            } else {
                isPhoto = true
                decodeCode(code!!)
            }
        }
    }

    /**
     * Two inputs are accepted: text starting with the prefix, or text containing both the fixed
     * Chinese prompt and the prefix. For the second kind, everything from the prefix onward is cut
     * out and decoded again. For example, "<prompt> selnolix-secure-..." becomes
     * "selnolix-secure-...", which takes the first branch, so the recursion ends after one step.
     * Any other text shows the scan-a-TV-code dialog.
     */
    private fun decodeCode(code: String) {
             Log.e("qrdebug", "decodeCode-code:$code" +
                 "-code start with sign:" + code.trim().contains("请使用【小康在家】手机APP扫描该二维码") +
                     "-code contains sign:" + code.contains("selnolix-secure-"))
        if (code.startsWith("selnolix-secure-")) {
            // Format: selnolix-secure-<expiry millis>-<sn>
            val manufactureInfo = code.substringAfter("selnolix-secure-")
            val timeStr = manufactureInfo.substringBefore("-")
            // A part before the next dash that is no number makes it no code of a TV. A timestamp
            // that is earlier than now is treated as an expired code, and no request is sent.
            val time = timeStr.toLongOrNull()
            if (time == null) {
                showDialog(ResourceUtil.getString(R.string.please_scan_tv_qr_code))
            } else if (time < System.currentTimeMillis()) {
                showDialog(ResourceUtil.getString(R.string.qr_code_time_out))
            } else {
                scanView.stopCamera()
                showLoading(ResourceUtil.getString(R.string.adding_device))
                // Everything after the timestamp's dash is kept, so the sn itself may contain
                // dashes. For example, "selnolix-secure-1700000000000-AB-12" gives sn "AB-12".
                sn = manufactureInfo.substringAfter("-")
                presenter.isFirst(sn)
            }
        } else if (code.contains("请使用【小康在家】手机APP扫描该二维码") && code.contains("selnolix-secure-")) {
            val index = code.indexOf("selnolix-secure-")
            Log.e("qrtrace", "ScanActivity-decodeCode-index:$index")
            val bindUrl = code.substring(index)
            decodeCode(bindUrl)
        } else {
            showDialog(ResourceUtil.getString(R.string.please_scan_tv_qr_code))
        }
    }

    /**
     * The dialog can only be closed through its positive button, which resumes spotting with
     * startSpot.
     */
    private fun showDialog(message: String) {
        launch {
            CommonDialog(this@ScanActivity)
                .setDialogCancelable(false)
                .hideNegativeButton()
                .setMessage(message)
                .setPositiveClickListener {
                    scanView.startSpot()
                    it.dismiss()
                }
                .show()
        }
    }

    /**
     * The camera runs only while the activity is in the foreground. onResume also restarts it
     * after returning from the album or password screen.
     */
    override fun onResume() {
        super.onResume()
        scanView.startCamera()
        scanView.startSpotAndShowRect()
    }

    override fun onPause() {
        super.onPause()
        scanView.stopCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        scanView.onDestroy()
    }

    /**
     * One event records photo versus camera, and a second is logged only when the activity was
     * started from the user screen. The result is set before the success message, and the activity
     * finishes once the dialog is dismissed after 3000 ms.
     */
    override fun onBindSuccess() {
        UMEventStatistics.event(this, if (isPhoto) "bind_by_pic" else "bind_by_qrcode")
        if (intent.getBooleanExtra(IS_USER_FRAGMENT, false)) {
            UMEventStatistics.event(this, "bind_by_userinfo")
        }
        //绑定成功，开始获取设备列表
        DeviceManager.start()
        setResult(Activity.RESULT_OK)
        showLoading(ResourceUtil.getString(R.string.bind_success),true,true)
        dismissLoadingDialog(3000) {
            finish()
        }
    }

    /**
     * The camera is restarted here too, since decodeCode stopped it before the request that led to
     * this bind.
     */
    override fun onBindError(message: String?) {
        scanView.startCamera()
        scanView.startSpotAndShowRect()
        dismissLoadingDialog()
        message?.let {
            toast(it)
        }
    }

}
