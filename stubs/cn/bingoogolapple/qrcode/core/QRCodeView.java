/*
 * Stand-in for the BGAQRCode library's QRCodeView (cn.bingoogolapple.qrcode.core), which no
 * registry serves. The camera is a device, so this view has no preview: it keeps the camera and
 * spotting state, and whoever plays the camera hands it frames through onCameraFrame(Bitmap).
 * While spotting, a frame that holds a code stops spotting and reports the text to the delegate.
 */
package cn.bingoogolapple.qrcode.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public abstract class QRCodeView extends FrameLayout {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    private Delegate delegate;
    private boolean cameraOpen;
    private boolean spotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Opens the camera; without the CAMERA permission it cannot be opened and the delegate is told. */
    public void startCamera() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (delegate != null) {
                delegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        cameraOpen = true;
    }

    public void stopCamera() {
        cameraOpen = false;
        spotting = false;
    }

    /** Decodes the frames that arrive from now on. */
    public void startSpot() {
        spotting = true;
    }

    /** startSpot(); there is no preview to draw the scan box on. */
    public void startSpotAndShowRect() {
        startSpot();
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    /**
     * Hands the view one camera frame (call on the main thread). It is decoded only while the
     * camera is open and spotting; a decoded code stops spotting and goes to the delegate.
     */
    public void onCameraFrame(Bitmap frame) {
        if (!cameraOpen || !spotting) {
            return;
        }
        String result = decodeFrame(frame);
        if (result != null) {
            spotting = false;
            if (delegate != null) {
                delegate.onScanQRCodeSuccess(result);
            }
        }
    }

    /** The text of the code in the frame, or null. */
    protected abstract String decodeFrame(Bitmap frame);
}
