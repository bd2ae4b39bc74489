/*
 * Ties the camera's lifetime to the screen's resume and pause, and feeds each preview frame to a
 * ZXing QR reader. onResume opens the camera and registers the frame callback. The preview starts
 * in surfaceCreated, which runs either when the surface appears or straight from onResume when the
 * surface is already valid. onPreviewFrame clears scanEnable before calling getScanRusult. onPause
 * unhooks and releases the camera, and onDestroy frees the sound pool.
 */
package com.selnolix.securityphone.main.device.newScan

import android.content.Context
import android.hardware.Camera
import android.media.AudioAttributes
import android.media.SoundPool
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.selnolix.securityphone.utils.KkLog
import com.yxing.ScanCodeModel
import java.io.IOException

/**
 * The scanning screen under NewScanActivity: shows the camera preview, reads a QR code from each
 * preview frame and hands it to getScanRusult. Scanning then pauses until setScanEnable(true), so
 * one code is handled once. The settings come from ScanCodeConfig as the extra "model".
 */
@Suppress("DEPRECATION")
abstract class ScanCodeActivity : BaseScanActivity(), Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Null while paused or when Camera.open failed, so every use here goes through a safe call.
     */
    private var camera: Camera? = null

    /**
     * Starts true and is cleared after each decoded code; only setScanEnable turns it back on.
     */
    private var scanEnable = true

    private val preview by lazy { SurfaceView(this) }

    private val soundPool by lazy {
        SoundPool.Builder().setMaxStreams(1).setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        ).build()
    }

    /**
     * Zero means no sound was loaded, and getScanRusult plays only when it is non-zero.
     */
    private var soundId = 0

    override fun initData() {
        val model = intent.getParcelableExtra<ScanCodeModel>("model")
        if (model != null && model.playAudio) soundId = soundPool.load(this, model.audioId, 1)
        (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).addView(
            preview, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        preview.holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        // Camera.open throws a RuntimeException when the camera is busy or unavailable; the screen
        // then runs without a camera instead of crashing.
        camera = try {
            Camera.open()
        } catch (e: RuntimeException) {
            null
        }
        camera?.setPreviewCallback(this)
        // A surface that is already valid is not reported as created again by the holder, so the
        // preview is started here on the newly opened camera.
        if (preview.holder.surface?.isValid == true) surfaceCreated(preview.holder)
    }

    override fun onPause() {
        camera?.run {
            // The frame callback is removed before release, so no frame arrives for a released
            // camera.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        super.onPause()
    }

    override fun onDestroy() {
        soundPool.release()
        super.onDestroy()
    }

    fun setScanEnable(enable: Boolean) {
        scanEnable = enable
    }

    /**
     * Called on the main thread with each code read; plays the scan sound when the model asks for it.
     */
    open fun getScanRusult(code: String, context: Context) {
        if (soundId != 0) soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        if (!scanEnable) return
        // The frame is read as a luminance plane of the full preview size, with no crop and no
        // mirroring; a 1280x720 preview decodes all 1280x720 pixels.
        val size = camera.parameters.previewSize
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val code = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // No QR code in this frame: return and wait for the next one, with scanning still on.
            return
        }
        // Cleared before the callback, so frames that arrive while the code is handled are
        // ignored.
        scanEnable = false
        getScanRusult(code, this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            camera?.setPreviewDisplay(holder)
            camera?.startPreview()
        } catch (e: IOException) {
            KkLog.e("kcq", "ScanCodeActivity-surfaceCreated-error:${e.message}")
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * Only stops the preview; the camera itself is released in onPause.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }
}
