/*
 * Tracks activities through lifecycle callbacks that init registers: created activities are pushed
 * onto a stack, destroyed ones are removed, and the last resumed one is kept weakly as the current
 * activity. Pause and resume also drive DeviceManager, which stops one second after a pause unless
 * a resume cancels that. init must run before the first activity is created, or the stack misses
 * that activity.
 */
package com.selnolix.securityphone

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.selnolix.securityphone.support.DeviceManager
import java.lang.ref.WeakReference
import java.util.Stack
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Activity 管理类，用于退出，获取顶层activity
 */
object NrtcActivityManager {

    private val mActivityStack = Stack<Activity>()
    private var mCurrentActivity: WeakReference<Activity>? = null
    /**
     * Holds only the latest delayed stop, because each pause overwrites it.
     */
    private var stopDeviceRefreshJob: Job? = null

    private val mActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            mActivityStack.push(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            mActivityStack.remove(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            stopDeviceRefreshJob = GlobalScope.launch {
                delay(1000)
                DeviceManager.finish()
            }
        }

        // If A pauses at 0 s and B resumes at 0.3 s, the stop is cancelled and DeviceManager keeps
        // running. After more than 1 s in the background it is finished, and the next resume
        // starts it again.
        override fun onActivityResumed(activity: Activity) {
            mCurrentActivity = WeakReference(activity)
            stopDeviceRefreshJob?.cancel()
            if (DeviceManager.isFinish) {
                DeviceManager.start()
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }
    }

    /**
     * 获取顶层activity
     */
    fun getCurrentActivity(): Activity? = mCurrentActivity?.get()

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks)
    }

    /**
     * 完全退出app
     */
    fun finishAllActivity() {
        // Pops the newest activity first, so later destroy callbacks find nothing left to remove.
        while (mActivityStack.size > 0) {
            mActivityStack.pop().finish()
        }
    }

    /**
     * finish 当前的activity
     */
    fun finishCurrentActivity() {
        mCurrentActivity?.get()?.finish()
    }

}
