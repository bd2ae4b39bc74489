package com.selnolix.securityphone.main.nrtc

/**
 * 视频录屏和截图的能力
 */
interface AVRecord {
    /**
     * 开启视频录制
     * @return 开启成功返回true
     */
    fun startVideoRecord(videoRecordListener: VideoRecordListener): Boolean

    /**
     * 停止视频录制
     */
    fun stopVideoRecord()

    /**
     * 截图，成功时返回图片本地路径
     * @return true if 开始逻辑成功
     */
    fun screenShot(callBack:((success:Boolean,filePath:String)->Unit)): Boolean
}
