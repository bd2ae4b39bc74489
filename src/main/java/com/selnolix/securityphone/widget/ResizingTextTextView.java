/*
 * Text view that records its starting text size and a minimum from the ResizingText minTextSize
 * attribute, and passes both to Util.resizeText whenever its text or its size changes.
 */
package com.selnolix.securityphone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.selnolix.securityphone.R;
import com.selnolix.securityphone.utils.Util;

public class ResizingTextTextView extends AppCompatTextView {
  private final int mOriginalTextSize;
  private final int mMinTextSize;

  public ResizingTextTextView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // getTextSize reports pixels; the value is truncated to int.
    mOriginalTextSize = (int) getTextSize();

    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ResizingText);

    // When the minTextSize attribute is absent, the minimum falls back to the original size, so no
    // shrinking happens.
    mMinTextSize = (int) array.getDimension(R.styleable.ResizingText_minTextSize, mOriginalTextSize);

    // Styled attribute arrays must be recycled once the values are read.
    array.recycle();
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int before, int after) {
    super.onTextChanged(text, start, before, after);

    // Runs after the base update, so resizing sees the new text.
    Util.resizeText(this, mOriginalTextSize, mMinTextSize);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // A width change can change how much text fits, so resizing is repeated here.
    Util.resizeText(this, mOriginalTextSize, mMinTextSize);
  }
}
