/*
 * Runs a real-time audio/video session with one remote peer, the "tv", through the NRTC engine,
 * and reports its progress to the BaseRtc listener. initEngine creates and configures the engine
 * on the UI thread. joinTvChannel then joins, and the callbacks in nRtcCallbackEx move rtcState
 * between OFFLINE, PREPARING and ONLINE, forwarding events only for the uid held in tvId.
 * Microphone audio is captured by AudioSource instead of the engine and pushed in as external
 * audio, on one device model after AGC. Recorded segments and snapshots are saved under
 * RtcConstants.videoSavePath and handed to the media scanner through scanFilePath.
 */
package com.selnolix.securityphone.main.nrtc

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View

import com.selnolix.securityphone.NRtcApplication
import com.selnolix.securityphone.R
import com.selnolix.securityphone.main.monitor.AudioSource
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.support.ktxRunOnUi
import com.selnolix.securityphone.utils.AWMp4ParserHelper
import com.selnolix.securityphone.utils.KkLog
import com.selnolix.securityphone.utils.TimeFormatUtil
import com.selnolix.securityphone.utils.Util
import com.netease.nrtc.sdk.EngineConfig
import com.netease.nrtc.sdk.NRtc
import com.netease.nrtc.sdk.NRtcCallbackEx
import com.netease.nrtc.sdk.NRtcEx
import com.netease.nrtc.sdk.NRtcParameters
import com.netease.nrtc.sdk.audio.AudioFrame
import com.netease.nrtc.sdk.common.VideoFilterParameter
import com.netease.nrtc.sdk.common.VideoFrame
import com.netease.nrtc.sdk.common.statistics.NetStats
import com.netease.nrtc.sdk.common.statistics.RtcStats
import com.netease.nrtc.sdk.common.statistics.SessionStats
import com.netease.nrtc.video.render.IVideoRender
import com.wzc.agc.AgcUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * Implements both the BaseRtc session calls and the AVRecord recording calls; all of them use the
 * single engine in nRtcEx and the shared rtcState and tvId, so nothing here works before
 * initEngine's UI-thread block has run.
 */
class NetEaseRtc(val context: Context, rtcListener: BaseRtc.RtcListener) : BaseRtc(rtcListener), AVRecord {
    /**
     * Built on first use by startAudio or stopAudio; the push callback is chosen once, at that
     * moment, from Build.MODEL.
     */
    private val audioSource: AudioSource by lazy { initAudioRecorder() }
    private lateinit var nRtcEx: NRtcEx
    private var fps0Count = 0
    /**
     * Assigned inside initEngine's UI block; reading it earlier throws, which only matters on the
     * AGC path.
     */
    private lateinit var agcUtils: AgcUtils
    /**
     * Starts false; when true, startAudio turns on the engine's audio dump flag and opens both PCM
     * files, truncating any earlier content.
     */
    private var saveAudio = false
    private var saveAudioFileOs: FileOutputStream? = null
    private var saveAgcAudioFileOs: FileOutputStream? = null

    private var videoRecordListener: VideoRecordListener? = null
    /**
     * Holds only the callback of the latest screenShot call, which onTakeSnapshotResult invokes.
     */
    private var snapShotCallBack: (Boolean, String) -> Unit = { _, _ -> }
    /**
     * A no-op until stopVideoRecord points it at mergeVideoFile, so a segment that completes
     * without a stop is only appended to videoFileList; mergeVideoFile resets it afterwards.
     */
    private var stopAvRecord: () -> Unit = {}
    /**
     * Segment paths from onAVRecordingCompletion for tvId, in completion order; cleared by each
     * merge.
     */
    private var videoFileList = arrayListOf<String>()
    /**
     * Shared by the snapshot and merge paths: it is set just before connect, and the scanner reads
     * whatever value it holds once it connects.
     */
    var scanFilePath = ""
    private val saveAudioFile = File(NRtcApplication.global.getExternalFilesDir("audio"), "audioRecord.pcm")
    private val saveAgcAudioFile = File(NRtcApplication.global.getExternalFilesDir("audio"), "audioAgcRecord.pcm")
    /**
     * connect leads to onMediaScannerConnected, which scans scanFilePath; onScanCompleted
     * disconnects so that the next connect can run again.
     */
    private val mediaScannerConnectionClient = object : MediaScannerConnection.MediaScannerConnectionClient {
        override fun onMediaScannerConnected() {
            mediaScannerConnection.scanFile(scanFilePath, null)
        }

        override fun onScanCompleted(path: String?, uri: Uri?) {
            KkLog.d("kcq", "SeeURtc-onScanCompleted-path:$path,uri:$uri")
            mediaScannerConnection.disconnect()
        }
    }
    /**
     * Declared after the client that refers to it, which works because the client reads it only
     * inside callbacks that run after construction.
     */
    val mediaScannerConnection: MediaScannerConnection = MediaScannerConnection(NRtcApplication.global, mediaScannerConnectionClient)

    /**
     * Engine creation and AGC preparation are posted to the UI thread, so callers must not use the
     * engine until that block has run.
     */
    override fun initEngine() {
        ktxRunOnUi {
            KkLog.d("kcq", "NetEaseRtc-initEngine-Thread:${Thread.currentThread().name}")
            initNRtc()
            agcUtils = AgcUtils()
            agcUtils.setAgcConfig(0, 15, 1).prepare()//配置参数
        }
    }

    /**
     * Acts only from OFFLINE; setting PREPARING at once blocks repeat joins until onJoinedChannel
     * sets ONLINE or a failure sets OFFLINE again.
     */
    override fun joinTvChannel(tvChannel: String) {
        KkLog.d("kcq", "NetEaseRtc-joinTvChannel-rtcState:$rtcState-tvChannel:$tvChannel")
        ktxRunOnUi {
            if (rtcState != RtcState.OFFLINE) {
                return@ktxRunOnUi
            }
            rtcState = RtcState.PREPARING
            // tvId is the absolute hash of the channel name, for example "a" gives 97, so the peer
            // must join with that uid for the callbacks to match it. abs(Int.MIN_VALUE) stays
            // negative, so that single hash yields a negative id.
            val tvId = abs(tvChannel.hashCode()).toLong()
            // The local uid is UserPreference.openId parsed as a Long, so openId must be numeric.
            val joinChannelResult = nRtcEx.joinChannel(null, tvChannel, UserPreference.openId.toLong())
            if (joinChannelResult == 0) {
                // tvId is stored only when joinChannel returns 0, so a failed join keeps the
                // previous tvId; a failed join releases the engine (UNINITIAL), so the next
                // connect creates a new one and joins again.
                this@NetEaseRtc.tvId = tvId
                Log.d("kcq", "NetEaseRtc-joinTvChannel-joinChannel:$tvChannel")
            } else {
                Log.d("kcq", "NetEaseRtc-joinTvChannel-joinChannel fail immediate")
                rtcState = RtcState.OFFLINE
                dispose()
            }
        }
    }

    /**
     * Only a View that also implements IVideoRender can show the stream; any other view is just
     * logged. Engine exceptions are caught and logged.
     */
    override fun setTvRender(render: View) {
        if (render !is IVideoRender) {
            KkLog.d("kcq", "NetEaseRtc-setTvRender-type not match")
        } else {
            try {
                nRtcEx.setupRemoteVideoRenderer(render, tvId, 0, false)
            } catch (e: Exception) {
                e.printStackTrace()
                KkLog.d("kcq", "NetEaseRtc-setTvRender-${e.message}")
            }
        }
    }

    /**
     * Undoes the mute that onUserJoined applies to every joining user; exceptions are caught and
     * logged.
     */
    override fun setTvVoiceMute(mute: Boolean) {
        try {
            nRtcEx.muteRemoteAudioStream(tvId, mute)
        } catch (e: Exception) {
            e.printStackTrace()
            KkLog.d("kcq", "NetEaseRtc-setTvVoiceMute-Exception:${e.message}")
        }
    }

    /**
     * The engine microphone was muted in setUpVideoConfig, and this call unmutes it; actual
     * capture comes from AudioSource, whose arguments differ only on the AGC model.
     */
    override fun startAudio() {
        nRtcEx.setMicrophoneMute(false)
        if (saveAudio) {
            nRtcEx.setParameter(NRtcParameters.KEY_AUDIO_PROCESS_DUMP_FLAG_DEBUG, 1)
            saveAudioFileOs = FileOutputStream(saveAudioFile)
            saveAgcAudioFileOs = FileOutputStream(saveAgcAudioFile)
        }
        if (Build.MODEL == "V1911A") {
            audioSource.startRecording(1, 16000, 1, null)
        } else {
            audioSource.startRecording(1, 32000, 2, null)
        }
    }

    /**
     * Close errors on the dump streams are ignored; the fields keep the closed streams.
     */
    override fun stopAudio() {
        nRtcEx.setMicrophoneMute(true)
        if (saveAudio) {
            try {
                saveAudioFileOs?.close()
                saveAgcAudioFileOs?.close()
            } catch (e: Exception) {
            }
        }
        audioSource.stopRecording()
    }

    override fun startVideo() {
    }

    override fun stopVideo() {
    }

    override fun kickUserOut(uid: Long) {
    }

    /**
     * Compares enum declaration order, so any state declared after UNINITIAL calls leaveChannel.
     * The engine is kept, and onLeftChannel later sets OFFLINE and notifies the listener.
     */
    override fun disconnectToServer() {
        if (rtcState.ordinal > RtcState.UNINITIAL.ordinal) {
            nRtcEx.leaveChannel()
        } else {
            KkLog.d("kcq", "NetEaseRtc-disconnectToServer-rtcState:$rtcState")
        }
    }

    /**
     * Releases the engine only from OFFLINE; in PREPARING or ONLINE nothing happens, so the
     * channel must be left first. Afterwards initNRtc must run again before any other engine call.
     */
    override fun dispose() {
        if (rtcState == RtcState.OFFLINE) {
            nRtcEx.dispose()
            rtcState = RtcState.UNINITIAL
        }
    }

    /**
     * Records only while ONLINE; the listener is stored before the call, because
     * onAVRecordingStart reports to it. Engine result 0 maps to true.
     */
    override fun startVideoRecord(videoRecordListener: VideoRecordListener): Boolean {
        KkLog.d("kcq", "NetEaseRtc-startVideoRecord-rtcState:${rtcState}")
        if (rtcState == RtcState.ONLINE) {
            this.videoRecordListener = videoRecordListener
            val ret = nRtcEx.startAVRecording(tvId)
            KkLog.d("kcq", "NetEaseRtc-startVideoRecord-ret:$ret")
            return ret == 0
        }
        return false
    }

    /**
     * stopAvRecord is armed before the stop call, so the completion callback that follows the stop
     * runs mergeVideoFile.
     */
    override fun stopVideoRecord() {
        stopAvRecord = {
            mergeVideoFile()
        }
        nRtcEx.stopAVRecording(tvId)
    }

    /**
     * The result arrives later in onTakeSnapshotResult, which uses the callback stored here.
     */
    override fun screenShot(callBack: (Boolean, String) -> Unit): Boolean {
        val ret = nRtcEx.takeSnapshot(tvId)
        snapShotCallBack = callBack
        return ret == 0
    }

    /**
     * Engine event handlers; most are empty, and the frame filter hooks return true for every
     * frame.
     */
    private val nRtcCallbackEx = object : NRtcCallbackEx {
        override fun onJoinedChannel(channelId: Long, channelName: String?, info: String?, delay: Int) {
            KkLog.d("kcq", "NetEaseRtc-onJoinedChannel-channelId:$channelId-delay:$delay")
            rtcState = RtcState.ONLINE
            rtcListener.connectResult(true)
        }

        override fun onLeftChannel(sessionStats: SessionStats?) {
            KkLog.d("kcq", "NetEaseRtc-onLeftChannel-")
            rtcState = RtcState.OFFLINE
            rtcListener.onDisconnect()
        }

        override fun onAudioRecordingCompletion(p0: String?) {
        }

        override fun onRemoteUnpublishVideo(p0: Long) {
        }

        override fun onAudioFrameFilter(p0: AudioFrame?): Boolean {
            return true
        }

        override fun onLiveEvent(p0: Int) {
        }

        override fun onUnpublishVideoResult(p0: Int) {
        }

        override fun onAudioDeviceChanged(device: Int, p1: MutableSet<Int>?, p2: Boolean) {
        }

        override fun onSubscribeAudioResult(p0: Int) {
        }

        // Forwards rxVideoPacketsPerSecond, the received video packet rate, as the fps figure.
        override fun onSessionStats(sessionStats: SessionStats?) {
            sessionStats?.run {
                rtcListener.onFpsReport(this.rxVideoPacketsPerSecond)
            }
        }

        override fun onUserJoined(uid: Long) {
            KkLog.d("kcq", "NetEaseRtc-onUserJoined-uid:$uid")
            if (uid == tvId) {
                rtcListener.onTvJoined()
            }
            // Mutes every user that joins, not only the tv; setTvVoiceMute(false) unmutes the tv.
            nRtcEx.muteRemoteAudioStream(uid, true)//开始屏蔽对方音频
        }

        override fun onCallEstablished() {
        }

        override fun onPublishVideoResult(p0: Int) {
        }

        override fun onReportSpeaker(p0: Int, p1: LongArray?, p2: IntArray?, p3: Int) {
        }

        // The listener gets every error code first. The checks run in order (code 11001, then
        // event 1 or 2, then codes -10, -2 or 414), any match leaves the channel, and all other
        // errors are only reported.
        override fun onError(event: Int, code: Int) {
            KkLog.d("kcq", "NetEaseRtc-onError-event:$event-code:$code")
            rtcListener.onError(code)
            when {
                code == 11001 -> {
                    leaveChannelWhenError()
                }
                event == 2 || event == 1 -> {
                    KkLog.d("kcq", "NetEaseRtc-onError-event:$event")
                    leaveChannelWhenError()
                }
                code == -10 || code == -2 || code == 414 -> {
                    KkLog.d("kcq", "NetEaseRtc-onError-code:$code")
                    leaveChannelWhenError()
                }
            }
        }

        override fun onConnectionTypeChanged(p0: Int) {
        }

        override fun onVideoFrameFilter(p0: VideoFrame?, p1: Boolean): Boolean {
            return true
        }

        override fun onUserEnableVideo(p0: Long, p1: Boolean) {
        }

        override fun onRemotePublishVideo(p0: Long, p1: IntArray?) {
        }

        override fun onLowStorageSpaceWarning(p0: Long) {
        }

        override fun onVideoCapturerStopped() {
        }

        override fun onUserMuteAudio(p0: Long, p1: Boolean) {
        }

        override fun onAudioEffectPlayEvent(p0: Int, p1: Int) {
        }

        override fun onAudioMixingProgressUpdated(p0: Long, p1: Long) {
        }

        override fun onUnsubscribeVideoResult(p0: Long, p1: Int, p2: Int) {
        }

        override fun onVideoCapturerStarted(p0: Boolean) {
        }

        override fun onVideoFrameResolutionChanged(p0: Long, width: Int, height: Int, p3: Int) {
            Log.d("kcq", "onVideoFrameResolutionChanged width:$width  height:$height")
        }

        override fun onUserMuteVideo(p0: Long, p1: Boolean) {
        }

        override fun onVideoFpsReported(uid: Long, fps: Int) {
            KkLog.d("kk", "NetEaseRtc-onVideoFpsReported-uid:$uid,fps:$fps")
        }

        override fun onAudioEffectPreload(p0: Int, p1: Int) {
        }

        override fun onUserLeft(uid: Long, p1: RtcStats?, p2: Int) {
            KkLog.d("kcq", "NetEaseRtc-onUserLeft-uid:$uid-tvId:$tvId")
            if (uid == tvId) {
                rtcListener.onTvLeft()
            }
        }

        override fun onAudioRecordingStart(p0: String?) {
        }

        override fun onFirstVideoFrameAvailable(uid: Long) {
            KkLog.d("kcq", "NetEaseRtc-onFirstVideoFrameAvailable-user:$uid")
            if (uid == tvId) {
                rtcListener.onFirstFrameAvailable()
            }
        }

        override fun onAVRecordingStart(uid: Long, p1: String?) {
            KkLog.d("kcq", "NetEaseRtc-onAVRecordingStart-")
            if (uid == tvId) {
                videoRecordListener?.onVideoRecordStart()
            }
        }

        override fun onVideoFrameFilter(p0: com.netease.nrtc.sdk.video.VideoFrame?, p1: Array<com.netease.nrtc.sdk.video.VideoFrame>?, p2: VideoFilterParameter?): Boolean {
            return true
        }

        // Each segment is appended; stopAvRecord only merges after stopVideoRecord has armed it.
        override fun onAVRecordingCompletion(uid: Long, path: String) {
            KkLog.d("kcq", "NetEaseRtc-onAVRecordingCompletion-")
            if (uid == tvId) {
                videoFileList.add(path)
                stopAvRecord()
            }
        }

        override fun onUnsubscribeAudioResult(p0: Int) {
        }

        override fun onSubscribeVideoResult(p0: Long, p1: Int, p2: Int) {
        }

        override fun onFirstVideoFrameRendered(uid: Long) {
            if (uid == tvId) {
                rtcListener.onFirstFrameRendered()
            }
        }

        override fun onNetworkQuality(p0: Long, p1: Int, p2: NetStats?) {
        }

        // On success the engine file is copied to videoSavePath under a formatted-time .jpg name,
        // the callback gets the copy's path, and that path is then scanned. On failure the
        // callback gets false and an empty path.
        override fun onTakeSnapshotResult(uid: Long, success: Boolean, path: String?) {
            KkLog.d("kcq", "NetEaseRtc-onTakeSnapshotResult-")
            if (success) {
                File(RtcConstants.videoSavePath).mkdirs()
                Util.copyFile(path, RtcConstants.videoSavePath + Util.getFormatTime() + ".jpg", object : Util.FileCallback {
                    override fun onCopyFinish(path: String?) {
                        snapShotCallBack(true, path!!)
                        scanFilePath = path
                        mediaScannerConnection.connect()
                    }
                })
            } else {
                snapShotCallBack(false, "")
            }
        }

        override fun onDeviceEvent(event: Int, desc: String?) {
            Log.d("kcq", "onDeviceEvent: event:$event desc:$desc")

        }
    }

    /**
     * Builds the engine with the app key string resource and a default EngineConfig. External
     * audio capture stops the engine opening the microphone itself, so all captured audio goes
     * through pushExternalAudioData.
     */
    internal fun initNRtc() {
        val builder = EngineConfig.Builder()
        try {
            // OFFLINE as soon as the engine exists, so a failure in the setup below calls dispose
            // and releases it; a failure in creation leaves the state as it was.
            nRtcEx = NRtc.create(context, context.getString(R.string.app_key), null, builder.build(), nRtcCallbackEx) as NRtcEx
            rtcState = RtcState.OFFLINE
            val parameters = NRtcParameters()
            parameters.setBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE, true)
            parameters.setInteger(NRtcParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 0)
            parameters.setBoolean(NRtcParameters.KEY_VIDEO_ROTATE_IN_RENDING, false)
            parameters.setBoolean(NRtcParameters.KEY_VIDEO_FPS_REPORTED, true)
            nRtcEx.setParameter(NRtcParameters.KEY_AUDIO_ADJUST_CAPTURED_SIGNAL_VOLUME, 300)
            nRtcEx.setParameter(NRtcParameters.KEY_AUDIO_EXTERNAL_CAPTURE, true)
            nRtcEx.setParameters(parameters)
            setUpVideoConfig()
            KkLog.d("kcq", "NetEaseRtc-initNRtc-create")
        } catch (e: java.lang.Exception) {
            KkLog.d("kcq", "NetEaseRtc-initNRtc-Error:${e.message}")
            e.printStackTrace()
            dispose()
        }
    }

    /**
     * Leaves the microphone muted until startAudio and turns on auto-publish; the captured-signal
     * volume is set here again after initNRtc set it.
     */
    private fun setUpVideoConfig() {
        nRtcEx.enableVideo()
        nRtcEx.setMicrophoneMute(true)
        nRtcEx.setChannelProfile(0)
        nRtcEx.setParameter(NRtcParameters.KEY_AUDIO_ADJUST_PLAYBACK_SIGNAL_VOLUME, 300)
        nRtcEx.setParameter(NRtcParameters.KEY_AUDIO_ADJUST_CAPTURED_SIGNAL_VOLUME, 300)
        nRtcEx.setVideoQualityStrategy(1)
        nRtcEx.setParameter(NRtcParameters.KEY_VIDEO_QUALITY, 5)
        nRtcEx.setAutoPublish(true, true)
    }

    /**
     * On the AGC model each captured buffer goes through pushAgcAudio; on every other model it is
     * pushed as captured. The callback returns the engine's push result.
     */
    private fun initAudioRecorder() = AudioSource(
            if (Build.MODEL == "V1911A") {
                { data, dataLen, sampleRateHz, channels ->
                    pushAgcAudio(data, dataLen, sampleRateHz, channels)
                }
            } else {
                { data, dataLen, sampleRateHz, channels ->
                    pushOriginAudio(data, dataLen, sampleRateHz, channels)
                }
            },
            false
    )

    /**
     * The original dataLen is reused, because doAgc returns byteSize / 2 shorts, which is the same
     * byte count for an even-sized buffer.
     */
    private fun pushAgcAudio(data: ByteArray, dataLen: Int, sampleRateHz: Int, channels: Int): Int {
        val agcData = doAgc(data)
        return pushOriginAudio(agcData, dataLen, sampleRateHz, channels)
    }

    /**
     * The dump file gets the whole data array whatever dataLen is. The engine gets dataLen / 2 as
     * the count of 2-byte samples, so 640 bytes gives 320. Returns the engine's result, or -1
     * after a NullPointerException or IllegalArgumentException.
     */
    private fun pushOriginAudio(data: ByteArray, dataLen: Int, sampleRateHz: Int, channels: Int): Int {
        try {
            saveAudioFileOs?.run {
                try {
                    write(data)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return nRtcEx.pushExternalAudioData(data, dataLen / 2, sampleRateHz, channels, 2, true)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        return -1
    }

    /**
     * Reads the bytes as little-endian 16-bit samples, runs AGC into a separate output array and
     * converts that array back to bytes; the status is only logged.
     */
    private fun doAgc(audioData: ByteArray): ByteArray {
        val byteSize = audioData.size
        KkLog.d("kcq", "NetEaseRtc-doAgc-data size:$byteSize")
        val shortData = ShortArray(byteSize / 2)
        val shortOutPut = ShortArray(byteSize / 2)
        //byte数组转换成short数组
        ByteBuffer.wrap(audioData)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
                .get(shortData)
        // AGC runs over byteSize / 2 samples, so an odd trailing byte of audioData is dropped. A
        // 640-byte buffer gives 320 shorts in and 320 shorts out.
        val status = agcUtils.agcProcess(shortData, 0, byteSize / 2, shortOutPut, 0, 0, 0, 0)
        KkLog.d("kcq", "NetEaseRtc-doAgc-status:$status")

        return Util.shortArrayToByteArray(shortOutPut)
    }

    /**
     * When leaveChannel returns 0, the state change is left to onLeftChannel. Any other return
     * forces OFFLINE so that dispose can release the engine.
     */
    internal fun leaveChannelWhenError() {
        if (nRtcEx.leaveChannel() != 0) {
            rtcState = RtcState.OFFLINE
            dispose()
        }
    }

    /**
     * Notifies the listener, then writes one mp4 named with the pattern yyyyMMddHH_mm_ss. Several
     * segments are merged on a new thread, while a single segment is copied. Both paths then scan
     * the result, and the recording state is reset for the next recording.
     */
    private fun mergeVideoFile() {
        videoRecordListener?.onVideoRecordStop()
        val filePathDir = RtcConstants.videoSavePath
        val fileDirs = File(filePathDir)
        if (!fileDirs.exists()) {
            fileDirs.mkdirs()
        }
        val filePath = "$filePathDir${TimeFormatUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHH_mm_ss")}.mp4"
        val videoListSize = videoFileList.size
        if (videoListSize > 1) {
            KkLog.d("kcq", "NetEaseRtc-mergeVideoFile-合并，大小：$videoListSize")
            KkLog.d("kcq", "NetEaseRtc-mergeVideoFile-merge:$videoFileList")
            // The worker gets a copy, because videoFileList is cleared on this thread right after
            // the thread starts.
            val videoFileListCopy = ArrayList(videoFileList)
            Thread(Runnable {
                try {
                    AWMp4ParserHelper.mergeVideo(videoFileListCopy, filePath, NRtcApplication.global)
                    scanFilePath = filePath
                    mediaScannerConnection.connect()
                } catch (e: IOException) {
                    e.printStackTrace()
                    KkLog.d("kcq", "NetEaseRtc-mergeVideoFile-Exception:${e.message}")
                }
            }).start()
        } else {
            KkLog.d("kcq", "NetEaseRtc-mergeVideoFile-复制,filePath:$filePath")
            Util.copyFile(videoFileList[0], filePath, object : Util.FileCallback {
                override fun onCopyFinish(path: String?) {
                    KkLog.d("kcq", "NetEaseRtc-mergeVideoFile-复制完成，path:$path")
                    scanFilePath = path!!
                    mediaScannerConnection.connect()
                }

            })
        }

        videoFileList.clear()
        videoRecordListener = null
        stopAvRecord = {}
    }
}
