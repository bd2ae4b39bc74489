/*
 * Stand-in for the itheima PhotoView library (com.itheima.library), which no registry serves: an
 * ImageView that, once enable() is called, zooms with a pinch or a double tap (1x <-> 2x) and
 * pans while zoomed, through the image matrix.
 */
package com.itheima.library;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private final ScaleGestureDetector pinchDetector;
    private final GestureDetector tapDetector;
    private final Matrix zoomMatrix = new Matrix();
    private boolean zoomEnabled;
    private float zoom = 1f;
    /** The scale type the view had before zooming; it comes back at 1x. */
    private ScaleType fitType;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pinchDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(zoom > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(zoomMatrix);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    /** Turns on pinch, double-tap zoom and panning. */
    public void enable() {
        zoomEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled) {
            return super.onTouchEvent(event);
        }
        pinchDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        return true;
    }

    private void zoomTo(float target, float focusX, float focusY) {
        target = Math.max(1f, Math.min(MAX_ZOOM, target));
        if (target == 1f) {
            if (zoom > 1f) {
                setScaleType(fitType);
            }
            zoom = 1f;
            return;
        }
        if (zoom == 1f) {
            // Zooming starts from the matrix the scale type drew with.
            fitType = getScaleType();
            zoomMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        zoomMatrix.postScale(target / zoom, target / zoom, focusX, focusY);
        zoom = target;
        setImageMatrix(zoomMatrix);
    }
}
