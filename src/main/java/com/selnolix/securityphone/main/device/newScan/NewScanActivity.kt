/*
 * Scans a QR code with the camera or reads one from an album picture, pulls a device sn and an
 * expiry time out of it, and binds that device to the user. Camera results and decoded photos both
 * go to decodeCode, which writes the shared sn field and passes the time to decodeCodeDetail. That
 * method checks expiry, pauses scanning and asks ScanPresenter.isFirst. onGetIsFirstSuccess then
 * either opens SetPasswordAndAddDeviceActivity for an admin or calls AddDevicePresenter.addDevice,
 * whose callbacks close the screen or resume scanning. The failure callbacks, the dialog button
 * and a cancelled password screen each turn scanning back on.
 */
package com.selnolix.securityphone.main.device.newScan

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.githang.statusbar.StatusBarCompat
import com.king.wechat.qrcode.WeChatQRCodeDetector
import com.selnolix.securityphone.R
import com.selnolix.securityphone.main.device.ScanPresenter
import com.selnolix.securityphone.main.device.ScanView
import com.selnolix.securityphone.main.device.add_device.AddDevicePresenter
import com.selnolix.securityphone.main.device.add_device.AddDeviceView
import com.selnolix.securityphone.main.device.add_device.SetPasswordAndAddDeviceActivity
import com.selnolix.securityphone.main.device.photo.PhotoAlbumActivity
import com.selnolix.securityphone.network.entity.ScanResultEntity
import com.selnolix.securityphone.support.Constants
import com.selnolix.securityphone.support.DeviceManager
import com.selnolix.securityphone.support.QrDecoder
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.utils.PermissionUtil
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.utils.UMEventStatistics
import com.selnolix.securityphone.widget.TitleBar
import com.selnolix.securityphone.widget.dialog.CommonDialog
import com.yxing.ScanCodeConfig
import com.yxing.bean.ScanRect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.opencv.OpenCV

class NewScanActivity : ScanCodeActivity(), ScanView, AddDeviceView {

    companion object {
        /**
         * The flag is stored before the permission request because it lives in the companion and
         * is read later by onBindSuccess of the new instance. When permission is granted, the
         * scanner library is configured and starts this activity. A null activity then does
         * nothing, and a refused permission only runs the caller's toast lambda.
         */
        fun startNewScanActivity(activity: Activity?, toast: () -> Unit, isUserFragment: Boolean) {
            IS_USER_FRAGMENT = isUserFragment
            PermissionUtil.doWithCameraPermission(activity) { isSuccess ->
            if (isSuccess) {
                if (activity != null) {
                    ScanCodeConfig.create(activity)
                        .setStyle(1003)
                        .setPlayAudio(true)
                        .setAudioId(R.raw.beep)
                        //截取区域
                        .setScanRect(ScanRect(50,200,300,450),false)
                        .setLimitRect(true)
                        .setScanSize(685, 0, -360)
                        .setShowFrame(true)
                        .setFrameColor(R.color.blue)
                        .setFrameRaduis(0)
                        .setFrameWith(3)
                        .setFrameLenth(15)
                        .setShowShadow(true)
                        .setShaowColor(R.color.color_scan_shadow)
                        .setScanMode(2)
                        .setScanDuration(3000L)
                        .setScanBitmapId(R.drawable.qr_scan_line)
                        .buidler()
                        .start(NewScanActivity::class.java)
                }
            } else {
                toast()
            }
        }
        }

        /**
         * This is companion state, so it outlives the call that sets it and is shared by every
         * instance. Each launch through startNewScanActivity overwrites it.
         */
        private var IS_USER_FRAGMENT = false
    }

    /**
     * Set to true only by decodePhoto and to false by a camera result.
     */
    private var isPhoto = false

    private val titleBar: TitleBar by lazy {
        findViewById<TitleBar>(R.id.title_bar)
    }

    private val btnPhotoAlbum: TextView by lazy {
        findViewById<TextView>(R.id.btn_photo_album)
    }


    /**
     * Both presenters get this activity as their view along with its lifecycle, so their answers
     * come back through the ScanView and AddDeviceView callbacks below.
     */
    private val presenter: ScanPresenter = ScanPresenter.Impl(this, this.lifecycle)

    private val addDevicePresenter: AddDevicePresenter = AddDevicePresenter.Impl(this, this.lifecycle)

    /**
     * Holds the sn of the device being added. decodeCode writes it, and addDevice reads it after
     * the isFirst round trip. It stays empty until a code is parsed.
     */
    private var sn: String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_newscan
    }

    /**
     * Adds the extra layout into the scanner's parent view, then starts OpenCV and the WeChat QR
     * detector that decodePhoto uses.
     */
    override fun initData() {
        super.initData()
        val scanExtraLayout = findViewById<RelativeLayout>(R.id.rlparent)
         LayoutInflater.from(this).inflate(R.layout.view_scan_extra_add_layout, null).apply {
             scanExtraLayout.addView(this)
         }
        OpenCV.initAsync(this)
        WeChatQRCodeDetector.init(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        // Lets the content extend under the status bar, which is then coloured black.
        val option =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.systemUiVisibility = option
        StatusBarCompat.setStatusBarColor(
            this,
            ResourceUtil.getColor(R.color.total_black)
        )
        titleBar.setOnClickListener {
            finish()
        }
        btnPhotoAlbum.setOnClickListener {
            PermissionUtil.doWithStoragePermission(this) {
                if (it) {
                    // The album returns the chosen file under the "path" extra. Only an OK result
                    // that carries a path is decoded.
                    startActivityForResult(PhotoAlbumActivity::class.java) { resultCode, data ->
                        Log.e("kcq", "---------resultCode:$resultCode")
                        if (resultCode == Activity.RESULT_OK) {
                            Log.e("kcq", "path-${data.getStringExtra("path")}")
                            val path = data.getStringExtra("path")
                            path?.let { decodePhoto(it) }

                        }
                    }
                }
            }
        }
    }

    /**
     * Parsing is posted with runOnUiThread because decodeCode opens dialogs and loading views.
     */
    override fun getScanRusult(code: String, context: Context) {
        super.getScanRusult(code, context)
        Log.d("kcq", "getScanRusult: code" + code)
        isPhoto = false
        runOnUiThread {
            decodeCode(code)
        }
    }


    /**
     * The device may be bound. The result's isAdmin flag and TV name decide the next step in
     * addDevice.
     */
    override fun onGetIsFirstSuccess(result: ScanResultEntity) {
        dismissLoadingDialog()
        addDevice(result.isAdmin, result.tvName)
    }

    /**
     * Both the message and the throwable are toasted when present, so one failure can show two
     * toasts. Scanning is re-enabled so the user can try again.
     */
    override fun onGetIsFirstFailed(message: String?, t: Throwable?) {
        setScanEnable(true)
        dismissLoadingDialog()
        message?.let { toast(it) }
        t?.let { toast(it.message ?: "发生未知错误") }
    }

    override fun onBindSuccess() {
        // isPhoto is set by decodePhoto and cleared by a camera scan, so it chooses between the
        // photo and camera bind events.
        UMEventStatistics.event(this, if (isPhoto) "bind_by_pic" else "bind_by_qrcode")
        // This event is sent in addition to the photo or camera event whenever the screen was
        // opened from the user page.
        if (IS_USER_FRAGMENT) {
            UMEventStatistics.event(this, "bind_by_userinfo")
        }
        DeviceManager.start()
        // RESULT_OK tells the caller a device was bound. The success message stays up for 3000 ms
        // before the screen closes.
        setResult(Activity.RESULT_OK)
        showLoading(ResourceUtil.getString(R.string.bind_success), true, true)
        dismissLoadingDialog(3000L) {
            finish()
        }
    }

    override fun onBindError(message: String?) {
        setScanEnable(true)
        dismissLoadingDialog()
        message?.let { toast(it) }
    }

    /**
     * An admin is sent to the password screen with the sn, the device name and the user's
     * nickname. An OK result there is passed on and closes this screen, and any other result
     * resumes scanning. A non-admin is added directly, with an empty string as the last argument.
     */
    private fun addDevice(isAdmin: Boolean, deviceName: String) {
        if (isAdmin) {
            startActivityForResult(
                SetPasswordAndAddDeviceActivity.getIntent(
                    this,
                    isAdmin,
                    sn,
                    deviceName,
                    UserPreference.nickName
                )
            ) { resultCode ->
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    setScanEnable(true)
                }
            }
        } else {
            showLoading(ResourceUtil.getString(R.string.adding_device))
            addDevicePresenter.addDevice(sn, isAdmin, UserPreference.nickName, "")
        }
    }

    /**
     * Chooses the code format. Each recognised branch stores sn in the field before calling
     * decodeCodeDetail, and any unrecognised text gets a dialog asking for a TV code.
     */
    private fun decodeCode(code: String) {
        Log.e(
            "kcq",
            "decodeCode-code:$code-code start with sign:${code.trim().contains("请使用【小康在家】手机APP扫描该二维码")}-code contains sign:${
                code.contains(
                    "selnolix-secure-"
                )
            }"
        )
        when {
            // Expected form is "selnolix-secure-<time>-<sn>". The time ends at the first dash and the
            // sn keeps the rest, so an sn may itself contain dashes:
            // "selnolix-secure-1700000000000-AB-12" gives time "1700000000000" and sn "AB-12".
            code.contains("selnolix-secure-") -> {
                // substringAfter cuts at the first occurrence of the prefix, so any text in front
                // of it is dropped.
                val msg = code.substringAfter("selnolix-secure-")
                val time: String = msg.substringBefore("-")
                sn = msg.substringAfter("-")
                Log.e("kcq", "time-$time")
                decodeCodeDetail(time, sn)
                return
            }
            //从提示文字之后的前缀处截取，再重新解析
            code.contains("请使用【小康在家】手机APP扫描该二维码") && code.contains("selnolix-secure-") -> {
                val index = code.indexOf("selnolix-secure-")
                Log.e(
                    "kcq",
                    "ScanActivity-decodeCode-index:$index"
                )
                val startMsg = code.substring(index)
                decodeCode(startMsg)
                return
            }
            // URL form "...?sn=<sn>&key=<time>". The sn is read between "?sn=" and "&key=", and
            // the time runs from "&key=" to the next parameter, if any.
            code.contains(Constants.QR_CODE_NEW_SIGN) && code.contains("&key=") -> {
                val msg = code.substringAfter("?sn=")
                sn = msg.substringBefore("&key=")
                // For example, "...?sn=AB12&key=1700000000000&x=1" gives sn "AB12" and time
                // "1700000000000". Without a later "&", the whole remainder becomes the time.
                val time = msg.substringAfter("&key=").substringBefore("&")
                decodeCodeDetail(time, sn)
            }
            else -> {
                showDialog(ResourceUtil.getString(R.string.please_scan_tv_qr_code))
            }
        }
    }

    /**
     * The time is compared as milliseconds since the epoch. For example, "1700000000000" is
     * already in the past, so that code gets the timed-out dialog. The sn parameter is passed
     * straight on to isFirst.
     */
    private fun decodeCodeDetail(time: String, sn: String) {
        // A time that is no number is no code of a TV.
        val newTime = time.toLongOrNull() ?: return showDialog(ResourceUtil.getString(R.string.please_scan_tv_qr_code))
        //二维码时间早于当前时间即已过期，直接返回
        if (newTime < System.currentTimeMillis()) {
            showDialog(ResourceUtil.getString(R.string.qr_code_time_out))
            return
        }
        //去查下这个设备是否可以绑定？
        setScanEnable(false)
        showLoading(ResourceUtil.getString(R.string.adding_device))
        // The answer arrives in onGetIsFirstSuccess or onGetIsFirstFailed. Scanning stays off
        // until then, so the camera cannot start a second check.
        presenter.isFirst(sn)
    }

    fun decodePhoto(path: String) {
        // Runs on the main thread, as the dialogs and the scan state need; only the reading of the
        // picture and its decoding are done in the background.
        launch {
            showLoading(ResourceUtil.getString(R.string.decoding_qr_code), false)
            val bitmap = withContext(Dispatchers.Default) { BitmapFactory.decodeFile(path) }
            val codes = withContext(Dispatchers.Default) { WeChatQRCodeDetector.detectAndDecode(bitmap) }
            Log.e("kcq","decodePhoto-code1:$codes")
            if (codes != null && codes.isNotEmpty()) {
                isPhoto = true
                // The decoding dialog closes before the code is handled, which may open its own.
                dismissLoadingDialog()
                decodeCode(codes[0])
            } else {
                // If the first pass finds nothing, the picture's stored rotation is read. When
                // that rotation is non-zero, the bitmap is rotated by it and decoded once more. In
                // both passes only the first code found is parsed.
                val degree = QrDecoder.readPictureDegree(path)
                if (degree != 0) {
                    val rotatedCodes = withContext(Dispatchers.Default) { WeChatQRCodeDetector.detectAndDecode(QrDecoder.rotateBitmap(degree, bitmap)) }
                    Log.d("kcq","decodePhoto: code2 $rotatedCodes ")
                    if (rotatedCodes != null && rotatedCodes.isNotEmpty()) {
                        isPhoto = true
                        dismissLoadingDialog()
                        decodeCode(rotatedCodes[0])
                    } else {
                        dismissLoadingDialog()
                        showDialog(ResourceUtil.getString(R.string.qr_code_not_found))
                    }
                } else {
                    dismissLoadingDialog()
                    showDialog(ResourceUtil.getString(R.string.qr_code_not_found))
                }
            }
        }
    }


    /**
     * The dialog cannot be cancelled and has only the positive button, so closing it always goes
     * through the listener that re-enables scanning.
     */
    private fun showDialog(message: String) {
        launch {
            CommonDialog(this@NewScanActivity)
                .setDialogCancelable(false)
                .hideNegativeButton()
                .setMessage(message)
                .setPositiveClickListener {
                    setScanEnable(true)
                    it.dismiss()
                }
                .show()
        }
    }
}
