/*
 * Changes one relative compound drawable at a time while keeping the other three as they are.
 */
package com.selnolix.securityphone.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView with a picture above, before or after its text; -1 removes the picture.
 */
class TextImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun setTopDrawable(resId: Int) = setDrawable(1, resId)

    fun setStartDrawable(resId: Int) = setDrawable(0, resId)

    fun setEndDrawable(resId: Int) = setDrawable(2, resId)

    private fun setDrawable(index: Int, resId: Int) {
        // The relative order is start, top, end, bottom. Indexes 0, 1 and 2 serve the three
        // setters, and bottom (3) is only passed back unchanged.
        val drawables = compoundDrawablesRelative
        drawables[index] = if (resId == -1) null else context.getDrawable(resId)
        // The intrinsic-bounds variant sizes each drawable to its own dimensions.
        setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3])
    }
}
