/*
 * Each loader is made by get, set up with the chained setters and then asked to load. A URL is
 * fetched and decoded on the shared background thread and shown on the main thread; a resource is
 * decoded and shown at once.
 */
package com.selnolix.securityphone.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.widget.ImageView
import com.selnolix.securityphone.network.ApiService
import okhttp3.Request

/**
 * Shows a picture from a URL or a resource in an ImageView, optionally cut to a circle; a URL
 * that can't be loaded shows the error resource.
 */
class ImageLoader private constructor(private val context: Context?) {
    private var circle = false
    private var errorRes = 0

    fun setCircle(circle: Boolean) = apply { this.circle = circle }

    fun setErrorRes(resId: Int) = apply { errorRes = resId }

    /**
     * borderWidth is the width, in dp, of the white ring drawn round a circle picture.
     */
    fun load(view: ImageView, url: String?, borderWidth: Int) {
        ktxRunOnBgSingle {
            val bitmap = try {
                // A null url, a failed call, a missing body or bytes that can't be decoded all end
                // as a null bitmap and fall back to errorRes.
                ApiService.okHttpClient.newCall(Request.Builder().url(url!!).build()).execute()
                    .use { BitmapFactory.decodeStream(it.body()!!.byteStream()) }
            } catch (e: Exception) {
                null
            }
            ktxRunOnUi {
                // With errorRes 0 and no picture, the view keeps whatever it showed before.
                if (bitmap != null) show(view, bitmap, borderWidth)
                else if (errorRes != 0) load(view, errorRes)
            }
        }
    }

    fun load(view: ImageView, resId: Int) {
        show(view, BitmapFactory.decodeResource(view.resources, resId), 0)
    }

    private fun show(view: ImageView, bitmap: Bitmap, borderWidth: Int) {
        if (!circle) return view.setImageBitmap(bitmap)
        // The circle covers the top-left square of side min(width, height): for a 300x200 picture,
        // size is 200, and the circle has radius 100, centred at 100,100.
        val size = minOf(bitmap.width, bitmap.height)
        val border = borderWidth * (context ?: view.context).resources.displayMetrics.density
        val round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(round).apply {
            drawCircle(size / 2f, size / 2f, size / 2f, paint)
            // The ring is drawn half its width inside the edge, so the whole stroke stays in the
            // bitmap; 2 dp at density 3 gives 6 px, drawn at radius size/2 - 3.
            if (border > 0) drawCircle(size / 2f, size / 2f, size / 2f - border / 2, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = border
                color = Color.WHITE
            })
        }
        view.setImageBitmap(round)
    }

    companion object {
        fun get(context: Context?) = ImageLoader(context)
    }
}
