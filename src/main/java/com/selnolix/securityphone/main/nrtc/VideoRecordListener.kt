/*
 * Callbacks for recording start, stop and low storage.
 */
package com.selnolix.securityphone.main.nrtc

/**
 * @des 视频录播回调
 */
interface VideoRecordListener {
    fun onVideoRecordStart()

    fun onVideoRecordStop()

    fun onLowSpaceWarning()
}
