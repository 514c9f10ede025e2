/*
 * Scales the whole view as a pinch goes on, keeping a running factor clamped between 1 and 5.
 */
package com.ralrilin.cleaner.utils.customUI;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full-screen preview of a picture: the image is fitted to the view, and pinching zooms it
 * (from 1x to 5x).
 */
public class ZoomableImageView extends ImageView {
    private final ScaleGestureDetector scaleDetector;
    /**
     * The running zoom. It starts at 1, meaning no zoom, and carries over from one pinch to the
     * next.
     */
    private float scale = 1f;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies by the step factor and then clamps; scale 4 with factor 1.5 gives 6,
                // which is clamped to 5.
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 5f));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes only to the detector, so pinches are the only touches that have an
        // effect here.
        return scaleDetector.onTouchEvent(event);
    }
}
