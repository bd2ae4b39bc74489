/*
 * Stand-in for the BGAQRCode library's ZXingView (cn.bingoogolapple.qrcode.zxing), which no
 * registry serves: the camera view of QRCodeView, decoding the frames it is handed with zxing
 * core through standin.ZxingQrDecoder.
 */
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import standin.ZxingQrDecoder;

public class ZXingView extends QRCodeView {

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String decodeFrame(Bitmap frame) {
        return ZxingQrDecoder.decode(frame);
    }
}
