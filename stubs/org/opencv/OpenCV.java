/*
 * Stand-in for the OpenCV loader (org.opencv.OpenCV) that the WeChatQRCode library ships, which
 * no registry serves. Decoding runs on zxing (see WeChatQRCodeDetector), so no native library
 * is loaded.
 */
package org.opencv;

import android.content.Context;

public class OpenCV {

    /** Nothing to load: the stand-in decoder is plain Java. */
    public static void initAsync(Context context) {
    }
}
