/*
 * Abstract base for an RTC engine wrapper. It holds the event listener, the connection state and a
 * TV id for subclasses. It declares the engine, channel, audio, video and render operations that
 * each subclass implements. Through AVRecord it also requires video recording and screenshots.
 */
package com.selnolix.securityphone.main.nrtc

import android.view.View

/**
 * 音视频通话抽象类，应该指定一些音视频通话必须实现的方法，及一些rtc所需的常量
 */
abstract class BaseRtc(val rtcListener: RtcListener) : AVRecord {
    /**
     * Nothing in this class changes it, so it stays UNINITIAL until a subclass or caller assigns
     * it.
     */
    var rtcState = RtcState.UNINITIAL
    /**
     * Defaults to 0 and is not assigned anywhere in this class.
     */
    protected var tvId = 0L

    /**
     * 初始化sdk
     */
    abstract fun initEngine()

    /**
     * 加入电视频道
     */
    abstract fun joinTvChannel(tvChannel: String)

    /**
     * 断开与服务器的连接
     */
    abstract fun disconnectToServer()

    /**
     * set work is over
     */
    abstract fun dispose()

    /**
     * 停止渲染
     */
    abstract fun stopVideo()


    abstract fun stopAudio()

    abstract fun startVideo()
    abstract fun startAudio()
    abstract fun kickUserOut(uid: Long)
    abstract fun setTvRender(render: View)
    abstract fun setTvVoiceMute(mute: Boolean)

    /**
     * Receives engine events. The instance is fixed at construction and exposed as rtcListener.
     */
    interface RtcListener {
        fun onDisconnect()
        fun connectResult(success: Boolean)
        fun onTvJoined()
        fun onTvLeft()
        fun onFirstFrameAvailable()
        fun onFirstFrameRendered()
        fun onFpsReport(fps: Int)
        fun onError(code: Int)
        fun onKickedOut()
        fun initResult(success: Boolean)
    }

    /**
     * 视频通话状态
     */
    enum class RtcState {
        UNINITIAL, OFFLINE, PREPARING, ONLINE
    }
}
