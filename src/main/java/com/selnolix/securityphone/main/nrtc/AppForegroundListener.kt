/*
 * Tracks whether the app is in the foreground by counting the activity lifecycle callbacks it
 * receives. The app counts as entered when the started count goes from 0 to 1. It counts as exited
 * when that count returns to 0, when MainActivity is destroyed, or when the home key is pressed.
 * The isForeground flag makes onEnterApp and onExitApp run once per transition. It also keeps the
 * home-key receiver's register and unRegister calls alternating. Both transitions notify
 * MonitorManager.
 */
package com.selnolix.securityphone.main.nrtc

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log

import com.selnolix.securityphone.main.MainActivity
import com.selnolix.securityphone.receiver.HomeKeyReceiver
import com.selnolix.securityphone.utils.Util

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 监听应用程序的前后台切换
 */
class AppForegroundListener(private val context: Context) : Application.ActivityLifecycleCallbacks, HomeKeyReceiver.HomekeyListener {
    private val homeKeyReceiver = HomeKeyReceiver()
    /**
     * Per-instance flag, whereas the counters below live in the companion object.
     */
    private var isForeground = false

    companion object {
        private var TAG = "AppForegroundListener"
        /**
         * These counters are shared by every instance and are never reset.
         */
        private var resumed = 0
        private var paused = 0
        private var started = 0
        /**
         * Returns true when more resumes than pauses have been seen. For example, resumed 3 and
         * paused 2 gives true, while equal counts give false.
         */
        fun isApplicationInForeground(): Boolean {
            return resumed > paused
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        //不处理
    }

    override fun onActivityStarted(activity: Activity) {
        started++
        Log.d(TAG, "onActivityStarted-started:${started},isForeground:${isForeground},activity:${activity.javaClass.name}")
        // A second activity starting (count 1 to 2) does nothing. After the home key has cleared
        // isForeground, returning to the app re-enters only when the count climbs from 0 to 1.
        if (started == 1 && !isForeground) {
            isForeground = true
            onEnterApp()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        resumed++
    }

    override fun onActivityPaused(activity: Activity) {
        paused++
        Log.w("test", "application is in foreground: " + (resumed > paused))
    }

    override fun onActivityStopped(activity: Activity) {
        started--
        Log.d(TAG, "onActivityStopped-started:${started},isBackground:${Util.isBackground(context)},isForeground:${isForeground}activity:${activity.javaClass.name}")
        // If the home key or MainActivity's destruction already cleared isForeground, the exit is
        // not repeated here.
        if (started == 0 && isForeground) {
            isForeground = false
            onExitApp()
        }
        // Runs on every stop and is never cancelled. After 10 s it only logs if Util.isBackground
        // reports background.
        GlobalScope.launch {
            delay(10 * 1000)
            //判断是否为假装杀进程
            if (Util.isBackground(context)) {
                Log.d("kcq2", "假装杀进程")
            }
        }
    }

    /**
     * Leaving is recorded even if other activities are still started. A later entry then waits for
     * the started count to climb from 0 to 1 again.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (activity is MainActivity) {
            if (isForeground) {
                isForeground = false
                onExitApp()
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        //不处理
    }

    private fun onEnterApp() {
        Log.d(TAG, "onEnterApp: ")
        MonitorManager.onEnterApp()
        homeKeyReceiver.register(this)
    }

    private fun onExitApp() {
        Log.d(TAG, "onExitApp: ")
        MonitorManager.onExitApp()
        homeKeyReceiver.unRegister()
    }

    /**
     * A home-key press counts as leaving before onActivityStopped arrives. The later stop then
     * finds isForeground false and skips a second exit.
     */
    override fun onHomekeyClick() {
        Log.d(TAG, "onHomekeyClick-isForeground:$isForeground")
        if (isForeground) {
            isForeground = false
            onExitApp()
        }
    }


}
