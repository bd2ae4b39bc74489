/*
 * Binds FloatViewService once through the application context and keeps its binder, which the
 * ServiceConnection callbacks set and clear. Show and hide go through that binder, so before the
 * connection arrives or after it drops they do nothing. init is meant to come before showing, and
 * dispose undoes it. Showing first checks the overlay permission; without it, a dialog is offered
 * once per process that opens the system overlay settings for this app.
 */
package com.selnolix.securityphone.main.nrtc

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import android.provider.Settings
import com.selnolix.securityphone.NRtcApplication
import com.selnolix.securityphone.NrtcActivityManager
import com.selnolix.securityphone.R
import com.selnolix.securityphone.main.MainActivity
import com.selnolix.securityphone.main.about.UserFragment
import com.selnolix.securityphone.main.load.LoadActivity
import com.selnolix.securityphone.main.monitor.photoDetail.PhotoDetailActivity
import com.selnolix.securityphone.utils.KkLog
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.utils.Util
import com.selnolix.securityphone.widget.dialog.CommonDialog

object FloatIconManager {
    private var isFirstShow: Boolean = true //权限提示对话框只在第一次弹出

    /**
     * Becomes true only in onServiceConnected, so it marks a live connection rather than a bind
     * still pending.
     */
    private var hasServiceBinded = false

    private val serviceConnection = object:ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            KkLog.d("kcq","FloatIconManager-onServiceConnected-ComponentName:$componentName")
            hasServiceBinded = true
            floatViewBinder = service as FloatViewService.FloatViewBinder
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            KkLog.d("kcq","FloatIconManager-onServiceDisconnected-")
            hasServiceBinded = false
            floatViewBinder = null
        }

        // Clearing the binder here turns show and hide into no-ops until init binds again.
        override fun onBindingDied(componentName: ComponentName?) {
            KkLog.d("kcq","FloatIconManager-onBindingDied-")
            hasServiceBinded = false
            floatViewBinder = null
        }
    }

    /**
     * Null while unbound, and every use is a safe call.
     */
    private var floatViewBinder: FloatViewService.FloatViewBinder? = null

    /**
     * @des 绑定服务
     */
    fun init() {
        if (!hasServiceBinded) {
            val intent = Intent(NRtcApplication.global, FloatViewService::class.java)
            // The application context keeps the binding independent of any activity's lifetime.
            // BIND_AUTO_CREATE starts the service if it is not running.
            NRtcApplication.global.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * @des 展示悬浮框
     */
    fun showFloatIcon() {
        KkLog.d("kcq","FloatIconManager-showFloatIcon-${floatViewBinder == null}")
        val activity: Activity? = NrtcActivityManager.getCurrentActivity()
        // With no current activity, or on the loading or photo detail screen, neither the icon nor
        // the permission prompt appears.
        if (activity == null
            || activity is LoadActivity
            || activity is PhotoDetailActivity)
            return

        if (Util.commonROMPermissionCheck(NRtcApplication.global)) { //已拥有悬浮框权限,直接显示
            floatViewBinder?.showFloatView()
        } else {
            if (!isFirstShow) { //如果已提示过,不做弹框提示
                return
            }

            //是mainActivity 当前Fragment也是UserFragment
            val isActivityMeetShow = activity is MainActivity && activity.currentFragment is UserFragment
            // On MainActivity the prompt waits until UserFragment is the current fragment. Any
            // other activity not excluded above gets it at once.
            if (activity is MainActivity && !isActivityMeetShow) {
                return
            }
            // Cleared only once the prompt is really shown, so it is offered once in this process.
            isFirstShow = false

            //没有权限,请求悬浮框权限
            val dialog = CommonDialog(activity)
            dialog.setMessage(ResourceUtil.getString(R.string.permission_floatview_request))
                .setDialogCancelable(true)
                .setNegativeClickListener { dialog -> dialog.dismiss() }
                .setPositiveClickListener { dialog ->
                    KkLog.d("kcq", "FloatIconManager-showFloatIcon-")
                    dialog.dismiss()
                    try {
                        val intent =
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + NRtcApplication.global.packageName))
                        // The package URI opens the overlay setting for this app directly.
                        // NEW_TASK is needed because the start comes from the application context,
                        // not an activity.
                        NRtcApplication.global.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        KkLog.e("kcq","FloatIconManager-showFloatIcon-Error:${e.message}")
                    }
                }.show()

        }
    }

    /**
     * @des 隐藏悬浮框
     */
    fun hideFloatIcon() {
        KkLog.d("kcq","FloatIconManager-hideFloatIcon-${floatViewBinder == null}")
        floatViewBinder?.hideFloatView()
    }

    /**
     * @des 解绑服务
     */
    fun dispose() {
        KkLog.d("kcq", "FloatIconManager-dispose-hasServiceBinded:$hasServiceBinded")
        if (hasServiceBinded) {
            // unbindService does not call onServiceDisconnected, so the flag and binder are
            // cleared here by hand.
            hasServiceBinded = false
            floatViewBinder = null
            NRtcApplication.global.unbindService(serviceConnection)
        }
    }
}
