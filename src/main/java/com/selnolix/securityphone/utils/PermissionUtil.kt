/*
 * Runtime permission helper that either reports a permission as already granted or asks the user
 * for it, then hands a single Boolean to the caller's callback. Each request path first checks the
 * current grant state with PermissionChecker. If something is still missing, a non-cancelable
 * CommonDialog explains why; its positive button starts the system request through RxPermissions,
 * and its negative button reports false without asking the system. Below Android 6.0 every path
 * reports true at once. The wrapper methods only fix the title, message and permission for the
 * single-permission variant.
 */
package com.selnolix.securityphone.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.selnolix.securityphone.widget.dialog.CommonDialog
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Description 动态权限申请
 *
 */
object PermissionUtil {

    /**
     * Denial notices for storage, recording, phone state and camera, each telling the user to
     * grant the permission under the system settings' app permissions.
     */
    const val PERMISSION_DENIED_STORAGE = "未获得存储权限，将会导致系统某些功能无法运行，请在 设置-应用-权限 中授予"
    const val PERMISSION_DENIED_RECORD = "未获得录音权限，将会导致系统某些功能无法运行，请在 设置-应用-权限 中授予"
    const val PERMISSION_DENIED_READ_PHONE_STATE = "未获得读取手机状态权限，将会导致系统某些功能无法运行，请在 设置-应用-权限 中授予"
    const val PERMISSION_DENIED_CAMERA = "未获得使用摄像头权限，将会导致系统某些功能无法运行，请在 设置-应用-权限 中授予"

    /**
     * Only reads the current grant state for any Context, with no dialog and no request, so it is
     * usable where no Activity exists.
     */
    fun isPermissionHad(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 检查权限，如果有权限直接回调，如果没有权限，先动态申请权限
     * @param requestTitle 申请权限时，弹窗显示的标题
     * @param requestMessage 申请权限时，弹窗显示的消息
     * @param permission 申请的权限
     * @param onPermissionResult 申请权限的结果，true表示功申请到权限，false表示没有申请到权限
     */
    fun checkPermissionAndDoSomething(
        activity: Activity?,
        requestTitle: String,
        requestMessage: String,
        permission: String,
        onPermissionResult: (Boolean) -> Unit
    ) {
        // Before API 23 permissions are granted at install time, so there is nothing to ask at
        // runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With a null activity the whole block is skipped and onPermissionResult is never
            // called, so callers must not rely on always getting a result.
            activity?.run {
                val rxPermissions = RxPermissions(this)
                if (PermissionChecker.checkSelfPermission(
                        this,
                        permission
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // An already granted permission calls back synchronously, before this method
                    // returns, and no dialog is shown.
                    onPermissionResult.invoke(true)
                } else {
                    // The dialog is set not cancelable, so its two buttons are the intended ways
                    // out and each of them reports a result.
                    CommonDialog(this)
                        .setTitle(requestTitle)
                        .setMessage(requestMessage)
                        .setDialogCancelable(false)
                        .setNegativeClickListener {
                            // Declining the explanation reports false without ever showing the
                            // system prompt.
                            onPermissionResult.invoke(false)
                            it.dismiss()
                        }
                        .setPositiveClickListener {
                            // request emits one Boolean, true only if the permission is granted.
                            // observeOn moves delivery to the main thread with delayError false
                            // and a buffer of 100, so the callback can touch UI.
                            rxPermissions.request(permission)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread(), false, 100)
                                .subscribe { isGetPermission ->
                                    onPermissionResult.invoke(isGetPermission)
                                }
                            // The dialog closes right after subscribing, and the result arrives
                            // later when the system prompt is answered.
                            it.dismiss()
                        }
                        .show()
                }
            }
        } else {
            onPermissionResult.invoke(true)
        }
    }

    /**
     * 检查权限，如果有权限直接回调，如果没有权限，先动态申请权限
     * @param requestTitle 申请权限时，弹窗显示的标题
     * @param requestMessage 申请权限时，弹窗显示的消息
     * @param permissions 申请的权限列表
     * @param onPermissionResult 申请权限的结果，true表示功申请到权限，false表示没有申请到权限
     */
    fun checkPermissionAndDoSomething(
        activity: Activity?,
        requestTitle: String,
        requestMessage: String,
        permissions: List<String>,
        needDialog: Boolean,
        onPermissionResult: (Boolean) -> Unit
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity?.run {
                val rxPermissions = RxPermissions(this)
                // Holds only the permissions not yet granted. For example, [CAMERA, RECORD_AUDIO]
                // with the camera already granted becomes [RECORD_AUDIO], so the system prompt
                // covers just the missing one.
                val resultPermissions = mutableListOf<String>()
                permissions.forEach {
                    if (PermissionChecker.checkSelfPermission(
                            this,
                            it
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        resultPermissions.add(it)
                    }
                }
                // A local function shared by the dialog and no-dialog branches. It emits true only
                // when every permission in resultPermissions is granted, so one denial makes the
                // whole result false.
                fun requestList() {
                    rxPermissions.request(*resultPermissions.toTypedArray())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread(), false, 100)
                        .subscribe { isGetPermission ->
                            onPermissionResult.invoke(isGetPermission)
                        }
                }
                // This also covers an empty permissions argument, which reports true without any
                // prompt.
                if (resultPermissions.isEmpty()) {
                    onPermissionResult.invoke(true)
                } else if (needDialog) {
                    // With needDialog the user first sees the explanation; otherwise requestList
                    // runs straight away and goes directly to the system prompt.
                    CommonDialog(this)
                        .setTitle(requestTitle)
                        .setMessage(requestMessage)
                        .setDialogCancelable(false)
                        .setNegativeClickListener {
                            onPermissionResult.invoke(false)
                            it.dismiss()
                        }
                        .setPositiveClickListener {
                            requestList()
                            it.dismiss()
                        }
                        .show()
                } else requestList()
            }
        } else {
            onPermissionResult.invoke(true)
        }
    }

    /**
     * 获取录音权限
     */
    fun doWithRecordPermission(activity: Activity?, onPermissionResult: (Boolean) -> Unit) {
        // The lambda passes the result through unchanged, so the caller gets exactly what the
        // single-permission check produced.
        checkPermissionAndDoSomething(
            activity = activity,
            requestTitle = "请求录音权限",
            requestMessage = "系统需要录音权限才能正常运行",
            permission = Manifest.permission.RECORD_AUDIO,
            onPermissionResult = {
                onPermissionResult.invoke(it)
            }
        )
    }

    /**
     * 获取读取手机状态权限
     */
    fun doWithReadPhoneStatePermission(
        activity: Activity?, onPermissionResult: (Boolean) -> Unit
    ) {
        checkPermissionAndDoSomething(
            activity = activity,
            requestTitle = "请求读取手机状态权限",
            requestMessage = "系统需要使用读取手机状态的权限才能正常运行",
            permission = Manifest.permission.READ_PHONE_STATE,
            onPermissionResult = {
                onPermissionResult.invoke(it)
            }
        )
    }

    /**
     * 获取存储权限
     */
    fun doWithStoragePermission(activity: Activity?, onPermissionResult: (Boolean) -> Unit) {
        // Storage access is checked only through WRITE_EXTERNAL_STORAGE; no separate read
        // permission is requested here.
        checkPermissionAndDoSomething(
            activity = activity,
            requestTitle = "请求存储权限",
            requestMessage = "系统需要访问存储的权限才能正常运行",
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE,
            onPermissionResult = {
                onPermissionResult.invoke(it)
            }
        )
    }

    /**
     * 获取相机权限
     */
    fun doWithCameraPermission(activity: Activity?, onPermissionResult: (Boolean) -> Unit) {
        checkPermissionAndDoSomething(
            activity = activity,
            requestTitle = "请求相机权限",
            requestMessage = "系统需要使用相机的权限才能正常运行",
            permission = Manifest.permission.CAMERA,
            onPermissionResult = {
                onPermissionResult.invoke(it)
            }
        )
    }

}
