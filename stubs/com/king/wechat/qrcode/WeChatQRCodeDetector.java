/*
 * Stand-in for the WeChatQRCode library's detector (com.king.wechat.qrcode, an OpenCV-based
 * native decoder), which no registry serves: decodes with zxing core through
 * standin.ZxingQrDecoder. The R class beside it in src/main/java is the library's own copy.
 */
package com.king.wechat.qrcode;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

import standin.ZxingQrDecoder;

public class WeChatQRCodeDetector {

    /** zxing needs no model files, so there is nothing to load. */
    public static void init(Context context) {
    }

    /** The texts of the QR codes found in the bitmap; empty when none is found. */
    public static List<String> detectAndDecode(Bitmap bitmap) {
        return ZxingQrDecoder.decodeAll(bitmap);
    }
}
