/*
 * Video save directory: a Selnolix folder under DCIM on external storage.
 */
package com.selnolix.securityphone.main.nrtc

import android.os.Environment
import java.io.File

object RtcConstants {
    val videoSavePath: String = Environment.getExternalStorageDirectory().path +
            File.separator + Environment.DIRECTORY_DCIM + File.separator + "Selnolix" + File.separator
}
