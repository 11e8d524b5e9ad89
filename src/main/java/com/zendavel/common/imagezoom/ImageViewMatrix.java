/*
 * Shows the drawable through a matrix built in two layers. A base matrix fits and centres the
 * picture in the padded view, and a zoom matrix holds pinch, double-tap and drag changes.
 * applyMatrix joins them and, while zoomed, nudges the picture back so it fills or centres in the
 * view. A new drawable, a size change or a fit-mode change all reset the zoom and rebuild the
 * base.
 */
package com.zendavel.common.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture fitted (and centred) in the view and lets the user zoom it with two
 * fingers or a double tap and move it around while zoomed. getScale() is the zoom over the fitted size
 * (1 = not zoomed).
 */
public class ImageViewMatrix extends ImageView {

    /**
     * Upper limit of mScale. zoomBy clamps every zoom to the range 1 to 5.
     */
    private static final float MAX_SCALE = 5f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /**
     * Fits the drawable to the view; rebuilt by computeBaseMatrix.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * Gesture changes, applied after the base matrix in view coordinates.
     */
    private final Matrix mZoomMatrix = new Matrix();
    /**
     * Result of base then zoom, handed to setImageMatrix.
     */
    private final Matrix mDisplayMatrix = new Matrix();
    private boolean mFitToScreen = false;
    /**
     * Current zoom over the fitted size, kept in step with mZoomMatrix by zoomBy.
     */
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ImageViewMatrix(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // MATRIX scale type makes the view draw through setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A zoomed picture goes back to 1; an unzoomed one jumps to 2.5, centred on the
                // tap.
                float target = mScale > 1f ? 1f : DOUBLE_TAP_SCALE;
                zoomBy(target / mScale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Dragging works only while zoomed. At 1 the event is left for the view's parent.
                if (mScale <= 1f) {
                    return false;
                }
                // The distance is the previous position minus the current one, so it is negated to
                // move the picture with the finger.
                mZoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    /** true: the picture is scaled to fit the view (smaller pictures are enlarged too). */
    public void setFitToScreen(boolean fitToScreen) {
        mFitToScreen = fitToScreen;
        resetZoom();
    }

    /** The zoom over the fitted size; 1 when not zoomed. */
    public float getScale() {
        return mScale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScaleDetector == null) {
            return super.onTouchEvent(event);
        }
        boolean handled = mScaleDetector.onTouchEvent(event);
        handled = mGestureDetector.onTouchEvent(event) || handled;
        // Returning true for ACTION_DOWN keeps the later events of the gesture coming to this
        // view, even when no detector used the down event.
        return handled || super.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    private void resetZoom() {
        if (mZoomMatrix == null) {
            // called by the ImageView constructor before this class is set up
            return;
        }
        mZoomMatrix.reset();
        mScale = 1f;
        computeBaseMatrix();
        applyMatrix();
    }

    private void computeBaseMatrix() {
        mBaseMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Without a drawable, a laid-out size or an intrinsic size, the base stays identity.
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        // The smaller ratio fits both sides. View 1000x500 with drawable 2000x500 gives min(0.5,
        // 1) = 0.5, so the picture is drawn 1000x250 and moved down (500 - 250) / 2 = 125.
        float scale = Math.min(vw / dw, vh / dh);
        if (!mFitToScreen) {
            // Without fit-to-screen, small pictures keep their size. A 200x100 drawable in that
            // view gives min(5, 5) = 5, clamped to 1, and is centred at (400, 200).
            scale = Math.min(scale, 1f);
        }
        mBaseMatrix.postScale(scale, scale);
        mBaseMatrix.postTranslate((vw - dw * scale) / 2f + getPaddingLeft(), (vh - dh * scale) / 2f + getPaddingTop());
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The new zoom is clamped, and the factor is recomputed from it. With mScale 4 and factor
        // 2, newScale = 5 and factor = 1.25.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        factor = newScale / mScale;
        mScale = newScale;
        if (mScale == 1f) {
            // Back at 1, the matrix is cleared rather than scaled, so drags leave no offset
            // behind.
            mZoomMatrix.reset();
        } else {
            mZoomMatrix.postScale(factor, factor, focusX, focusY);
        }
        applyMatrix();
    }

    /** Joins the fitted and the zoom matrix and keeps the zoomed picture covering the view where it can. */
    private void applyMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mZoomMatrix);
        Drawable d = getDrawable();
        // The picture is corrected only while zoomed.
        if (d != null && mScale > 1f) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mDisplayMatrix.mapRect(rect);
            float dx = 0;
            float dy = 0;
            int w = getWidth();
            int h = getHeight();
            // On each axis, a picture no wider than the view is centred in it. A wider one has its
            // gap at one edge closed. With w 1000, a rect 800 wide at left 300 gives dx = 100 -
            // 300 = -200. A rect 2000 wide at left 50 gives dx = -50.
            if (rect.width() <= w) {
                dx = (w - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < w) {
                dx = w - rect.right;
            }
            if (rect.height() <= h) {
                dy = (h - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < h) {
                dy = h - rect.bottom;
            }
            // The correction also goes into the zoom matrix, so the next gesture starts from the
            // corrected position.
            mZoomMatrix.postTranslate(dx, dy);
            mDisplayMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mDisplayMatrix);
    }
}
