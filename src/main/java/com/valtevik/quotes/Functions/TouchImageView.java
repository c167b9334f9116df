/*
 * Every touch goes to a scale detector. Its listener keeps the total zoom in scale, clamps it, and
 * applies only the step since the last event, factor = newScale / scale, to a matrix centred on
 * the fingers' focus point.
 */
package com.valtevik.quotes.Functions;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

// an ImageView that the user can pinch to zoom (from its size up to four times)
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private float scale = 1f;
    private Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: at scale 3, a gesture factor of 2 is clamped to 4, so factor is 4/3 and
                // the image grows only by the third that is left.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                scale = newScale;
                // Back at 1, the view returns to FIT_CENTER and drops any pan. The next zoom
                // copies the fitted matrix afresh, so the image doesn't jump.
                if (scale == 1f) {
                    setScaleType(ScaleType.FIT_CENTER);
                    return true;
                }
                if (getScaleType() != ScaleType.MATRIX) {
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true keeps the whole gesture coming here; since super.onTouchEvent is never
        // called, click handling does not run.
        return true;
    }
}
