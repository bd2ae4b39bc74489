/*
 * Defines the presenter contract for the monitor screen, plus an implementation that forwards
 * every call to the RtcManager or MonitorManager singletons and keeps no state of its own.
 * startListener stores the view in MonitorManager.monitorView, and stopListener sets it back to
 * null. The shared singleton therefore refers to this view only between those two calls. Voice,
 * recording, snapshot, call and retry each map onto exactly one MonitorManager method.
 */
package com.selnolix.securityphone.main.monitor

import android.app.Activity
import android.view.View
import androidx.lifecycle.Lifecycle
import com.selnolix.securityphone.base.IPresenter
import com.selnolix.securityphone.main.nrtc.MonitorManager
import com.selnolix.securityphone.main.nrtc.RtcManager
import com.selnolix.securityphone.main.nrtc.model.MonitorFragmentInfo
import com.netease.nrtc.video.render.IVideoRender

interface MonitorPresenter : IPresenter<MonitorView> {
    fun onFragmentDestroy(activity: Activity)
    fun onViewOrientationChanged()

    fun startListener()
    fun stopListener()
    fun getMonitorInfo():MonitorFragmentInfo
    fun setTvVideoView(view: IVideoRender)
    fun voiceFun()
    fun videoRecordFun()
    fun snapShotFun()
    fun callFun()
    fun retry()

    class MonitorPresenterImp(view: MonitorView, lifecycle: Lifecycle) :
        IPresenter.BasePresenter<MonitorView>(view, lifecycle), MonitorPresenter {

        override fun onFragmentDestroy(activity: Activity) {
            RtcManager.onFragmentDestroy(activity)
        }

        override fun onViewOrientationChanged() {
            RtcManager.onViewOrientationChanged()
        }

        override fun startListener() {
            MonitorManager.monitorView = view
        }

        override fun stopListener() {
            MonitorManager.monitorView = null
        }

        override fun getMonitorInfo(): MonitorFragmentInfo {
            return MonitorManager.getMonitorFragmentInfo()
        }

        override fun setTvVideoView(view: IVideoRender) {
            // The cast requires the render object to also be an Android View; any other
            // implementation throws ClassCastException here.
            RtcManager.setTvVideoView(view as View)
        }

        override fun voiceFun() {
            MonitorManager.setTvVoice()
        }

        override fun videoRecordFun() {
            MonitorManager.videoRecordFun()
        }

        override fun snapShotFun() {
            MonitorManager.screenShot()
        }

        override fun callFun() {
            MonitorManager.callTv()
        }

        override fun retry() {
            MonitorManager.retry()
        }

    }
}
