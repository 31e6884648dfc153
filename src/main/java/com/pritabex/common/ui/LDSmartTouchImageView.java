/*
 * Keeps one Matrix that maps the bitmap onto the view and changes it in place. fitImage resets it
 * to a centred fit whenever a new bitmap arrives or the view changes size; pinches post-scale it
 * around the fingers' focus, and single-finger moves post-translate it. mScale tracks the current
 * zoom separately, so each pinch can be clamped against mFitScale without reading the matrix back.
 * onTouchEvent always returns true, so the view keeps every gesture that starts on it.
 */
package com.pritabex.common.ui;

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
 * An image view the user pans with one finger and zooms with two. The image starts fitted and
 * centred; what the view shows is what a crop of its rendering gets.
 */
public class LDSmartTouchImageView extends ImageView {

    private static final float MIN_ZOOM = 0.5f;
    private static final float MAX_ZOOM = 5f;

    private final Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    /** Scale of the fitted image; the zoom limits are relative to it. */
    private float mFitScale = 1f;
    /**
     * The image's current scale as last applied to the matrix; fitImage sets it back to mFitScale.
     */
    private float mScale = 1f;
    private float mLastX, mLastY;
    /**
     * Id of the panning finger, or -1 when no finger is down. An id is kept rather than an index
     * because indexes shift when other fingers lift.
     */
    private int mActivePointerId = -1;

    public LDSmartTouchImageView(Context context) {
        super(context);
        init(context);
    }

    public LDSmartTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamped to between half and five times the fitted scale. For example, with fit
                // 0.5, current 2.4 and pinch factor 1.1, the product 2.64 is capped to 2.5, so the
                // factor actually applied is 2.5 / 2.4, about 1.04.
                float target = Math.max(mFitScale * MIN_ZOOM, Math.min(mScale * factor, mFitScale * MAX_ZOOM));
                factor = target / mScale;
                mScale = target;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Before the first layout the view has no size and fitImage returns at once; onSizeChanged
        // then does the fit.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the whole image into the view and centres it. */
    private void fitImage() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        // For a 1000x500 image in a 500x500 view this is min(0.5, 1.0) = 0.5, and CENTER places
        // the resulting 500x250 image 125 pixels from the top.
        mFitScale = Math.min(dst.width() / src.width(), dst.height() / src.height());
        mScale = mFitScale;
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first, so isInProgress below already reflects this move.
        mScaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = event.getPointerId(0);
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(mActivePointerId);
                // The tracked finger is not in this event, so there is no position to pan by.
                if (index < 0)
                    break;
                float x = event.getX(index);
                float y = event.getY(index);
                // While two fingers zoom, the focus point moves the image; a pan would move it twice.
                if (!mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    setImageMatrix(mMatrix);
                }
                // The last point is updated even during a pinch, so panning resumes without a jump
                // when the pinch ends.
                mLastX = x;
                mLastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == mActivePointerId) {
                    // The finger that panned went up: go on with another one.
                    int newIndex = index == 0 ? 1 : 0;
                    mActivePointerId = event.getPointerId(newIndex);
                    mLastX = event.getX(newIndex);
                    mLastY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = -1;
                break;
        }
        return true;
    }
}
