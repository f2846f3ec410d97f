/*
 * Keeps one Matrix that fit resets to a centred fit and that pinches and drags then change. mZoom
 * holds the scale relative to that fit, and the pinch listener clamps it to between 1 and
 * mMaxZoom. fit runs on both a new bitmap and a size change, so whichever of the two arrives
 * second does the fit.
 */
package com.lanlara.b2c.Capture.SecurePhotoPreviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view, zooms in with a pinch up to the maximum zoom
 * (never below the fitted size) and pans the zoomed image with a drag.
 */
public class TouchImageView extends ImageView {

    /**
     * Holds the fit scale, every pinch scale and every pan.
     */
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Upper bound for mZoom; setMaxZoom changes it.
     */
    private float mMaxZoom = 3f;
    private float mZoom = 1f;
    private float mLastX, mLastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so that mZoom times factor stays within 1 and mMaxZoom.
                // With mZoom 2.5, max 3 and a pinch of 1.5, min(1.5, 1.2) gives 1.2 and the zoom
                // lands on 3. Pinching in at zoom 1 gives max(1, 0.8), which is 1.
                float factor = Math.max(1f / mZoom, Math.min(detector.getScaleFactor(), mMaxZoom / mZoom));
                mZoom *= factor;
                // Scales about the gesture's focus so the point between the fingers stays put.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Pans only on a move that is not part of a pinch, and only when zoomed in beyond the fit.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress() && mZoom > 1f) {
            mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
            setImageMatrix(mMatrix);
        }
        // Updated on every event, down included, so the first move's delta starts from the touch
        // point.
        mLastX = event.getX();
        mLastY = event.getY();
        // Every event is consumed so that later moves keep arriving.
        return true;
    }

    private void fit() {
        Drawable drawable = getDrawable();
        // Returns while the drawable or view size is not known yet.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // CENTER keeps the aspect ratio and centres the image; pans and zoom are discarded.
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }
}
