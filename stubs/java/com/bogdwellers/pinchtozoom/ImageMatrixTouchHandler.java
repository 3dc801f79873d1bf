/*
 * Stand-in for PinchToZoom's ImageMatrixTouchHandler (not served): a touch listener for an
 * ImageView that zooms its image matrix with two fingers and pans it with a drag.
 */
package com.bogdwellers.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ImageMatrixTouchHandler implements View.OnTouchListener {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector zoom;
    private final GestureDetector pan;

    public ImageMatrixTouchHandler(Context context) {
        zoom = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        pan = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float dx, float dy) {
                matrix.postTranslate(-dx, -dy);
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageView image = (ImageView) view;
        if (image.getScaleType() != ImageView.ScaleType.MATRIX) {
            // Start from the matrix the current scale type draws with.
            matrix.set(image.getImageMatrix());
            image.setScaleType(ImageView.ScaleType.MATRIX);
        }
        zoom.onTouchEvent(event);
        pan.onTouchEvent(event);
        image.setImageMatrix(matrix);
        return true;
    }
}
