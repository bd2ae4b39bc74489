/*
 * Turns an image file into the text of the QR code it shows, using zxing. The public decode loads
 * the bitmap and tries the private decode on it as stored. Only when that read returns null and
 * readPictureDegree reports 90, 180 or 270 does it read a copy turned by rotateBitmap. Both
 * helpers can also be called on their own.
 */
package com.selnolix.securityphone.support

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.IOException

/**
 * Reads a QR code from a picture file, turning the picture upright first when its EXIF data says
 * it was taken rotated and the first read fails.
 */
object QrDecoder {

    fun decode(path: String): String? {
        // A file that does not decode as an image yields null before EXIF is read.
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        val degree = readPictureDegree(path)
        // The rotated read runs only after the first read gave null. With degree 0 there is no
        // second try, so an unreadable picture simply returns null.
        return decode(bitmap) ?: if (degree != 0) decode(rotateBitmap(degree, bitmap)) else null
    }

    private fun decode(bitmap: Bitmap): String? {
        // One ARGB int per pixel, row by row: a 1000x800 picture fills 800,000 ints.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The pixels become luminance values, and HybridBinarizer thresholds them into black and
        // white for the reader.
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return try {
            // TRY_HARDER makes zxing search longer. Any ReaderException, such as no code found or
            // a bad checksum, becomes null.
            QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: ReaderException) {
            null
        }
    }

    fun readPictureDegree(path: String): Int {
        val orientation = try {
            // A missing or unreadable EXIF block counts as normal orientation.
            ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
        // Mirrored and transposed orientations fall to 0, so they are never rotated.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    fun rotateBitmap(degree: Int, bitmap: Bitmap): Bitmap {
        // createBitmap moves the rotated image back into positive bounds and filters it: 90
        // degrees turns a 400x300 picture into 300x400.
        val matrix = Matrix().apply { postRotate(degree.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
