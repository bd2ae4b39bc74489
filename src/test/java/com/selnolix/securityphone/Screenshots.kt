package com.selnolix.securityphone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Draws a window's decor view into a PNG (needs @GraphicsMode(NATIVE) to get real pixels). */
object Screenshots {
    fun capture(view: View, out: File) {
        // Pending layout runs first; with width or height still 0, createBitmap would throw.
        shadowOf(Looper.getMainLooper()).idle()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The folder is made on first use. PNG is lossless, so quality 100 does not change the
        // output.
        out.absoluteFile.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
