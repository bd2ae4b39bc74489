/*
 * Shared by the QR stand-ins in stubs/ (com.king.wechat.qrcode.WeChatQRCodeDetector and
 * cn.bingoogolapple.qrcode.zxing.ZXingView): decodes the QR code in a Bitmap with zxing core
 * (served), trying the hybrid binarizer first and the global histogram one after it.
 */
package standin;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ZxingQrDecoder {
    private static final Map<DecodeHintType, Object> HINTS =
            Collections.<DecodeHintType, Object>singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    private ZxingQrDecoder() {
    }

    /** The text of the QR code found in the bitmap, or null when there is none (or no bitmap). */
    public static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        for (BinaryBitmap image : new BinaryBitmap[]{
                new BinaryBitmap(new HybridBinarizer(source)),
                new BinaryBitmap(new GlobalHistogramBinarizer(source))}) {
            try {
                return new QRCodeReader().decode(image, HINTS).getText();
            } catch (ReaderException e) {
                // not found with this binarizer
            }
        }
        return null;
    }

    /** decode() as a list: one text, or empty when nothing is found. */
    public static List<String> decodeAll(Bitmap bitmap) {
        String text = decode(bitmap);
        return text == null ? Collections.<String>emptyList() : Collections.singletonList(text);
    }
}
