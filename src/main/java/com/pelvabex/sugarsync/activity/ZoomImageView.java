/*
 * An ImageView with pinch zoom, panning by drag and reset on double tap. Whenever the scale type
 * is set, the image matrix it produces is saved as the base matrix, and resetMatrix returns to it.
 * A pinch switches to the MATRIX scale type and scales the current matrix around the pinch focus,
 * kept between the base scale and maxScale. A drag moves the matrix by amounts that
 * computeTranslation clamps so the image stays in view. The scrollable and userScaled flags decide
 * whether touches are consumed. The view also resets whenever it becomes visible.
 */
package com.pelvabex.sugarsync.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

@TargetApi(8)
public class ZoomImageView extends ImageView {

    private ScaleType baseScaleType;
    private float[] baseMatrixValues;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private boolean scrollable;
    private boolean userScaled;
    private float maxScale;

    public ZoomImageView(Context context) {
        super(context);
        // The base matrix has to be recorded before resetMatrix, which reads baseMatrixValues.
        setScaleTypeInternal(getScaleType(), true);
        resetMatrix();
        ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector scaleDetector) {
                if(getScaleType() != ScaleType.MATRIX) {
                    setScaleTypeInternal(ScaleType.MATRIX, false);
                }
                Matrix currentMatrix = getImageMatrix();
                if(currentMatrix == null) {
                    currentMatrix = new Matrix();
                }
                float scaleFactor = scaleDetector.getScaleFactor();
                float[] currentMatrixValues = getMatrixValues(currentMatrix);
                float baseScale = baseMatrixValues[Matrix.MSCALE_X];
                float newScale = currentMatrixValues[Matrix.MSCALE_X] * scaleFactor;
                // Zooming out below the base scale snaps back to the base matrix rather than
                // shrinking the image further.
                if(newScale < baseScale) {
                    resetMatrix();
                }
                else {
                    // The factor is trimmed so the result lands exactly on the limit. For example,
                    // at scale 1.5 with maxScale 2, a factor of 2 would give 3, so the factor
                    // becomes 2/1.5 ≈ 1.33.
                    if(newScale > maxScale) {
                        scaleFactor = maxScale / currentMatrixValues[Matrix.MSCALE_X];
                    }
                    currentMatrix.postScale(scaleFactor, scaleFactor, scaleDetector.getFocusX(), scaleDetector.getFocusY());
                    updateScrollable();
                }
                setImageMatrix(currentMatrix);
                invalidate();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleDetector) {
                // The limit is worked out again at each pinch for the current drawable. Setting
                // userScaled makes onTouchEvent consume the gesture.
                updateMaxScale();
                userScaled = true;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector arg0) {}
        };
        scaleDetector = new ScaleGestureDetector(context, scaleListener);

        GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags are ignored while a pinch is in progress or when the image fits inside the
                // view.
                if(!scaleDetector.isInProgress()) {
                    if(scrollable) {
                        // Constrain scroll
                        float[] translation = computeTranslation(-distanceX, -distanceY);

                        Matrix currentMatrix = getImageMatrix();
                        currentMatrix.postTranslate(translation[0], translation[1]);
                        setImageMatrix(currentMatrix);
                        invalidate();
                        return true;
                    }
                }
                return false;
            }
        };
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    private int getScaledHeight() {
        Drawable drawable = getDrawable();
        if(null != drawable) {
            Matrix imageMatrix = getImageMatrix();
            float[] matrixValues = getMatrixValues(imageMatrix);
            // Intrinsic height times the matrix's vertical scale, or 0 with no drawable.
            return (int) (drawable.getIntrinsicHeight() * matrixValues[Matrix.MSCALE_Y]);
        }
        else {
            return 0;
        }
    }

    private int getScaledWidth() {
        Drawable drawable = getDrawable();
        if (null != drawable) {
            Matrix imageMatrix = getImageMatrix();
            float[] matrixValues = getMatrixValues(imageMatrix);
            // Intrinsic width times the matrix's horizontal scale, or 0 with no drawable.
            return (int) (drawable.getIntrinsicWidth() * matrixValues[Matrix.MSCALE_X]);
        }
        else {
            return 0;
        }
    }

    /*
     * Maximum zoom: twice the image size relative to the display, at least 2x
     */
    private void updateMaxScale() {
        DisplayMetrics metrics = new DisplayMetrics();
        Drawable drawable = getDrawable();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if(null != drawable) {
            // For example, a 4000x3000 image on a 1080x1920 display gives ratios of about 3.70 and
            // 1.56, so maxScale is about 7.4. A 500x500 image gives ratios below 1, so the 2x
            // floor applies. With no drawable, maxScale keeps its previous value.
            float heightRatio = drawable.getIntrinsicHeight() * 1.0f / metrics.heightPixels;
            float widthRatio = drawable.getIntrinsicWidth() * 1.0f / metrics.widthPixels;
            float sortMax = Math.max(heightRatio, widthRatio);
            maxScale = sortMax * 2.0f;
            maxScale = Math.max(maxScale, 2.0f);
        }
    }

    private float[] computeTranslation(float translationX, float translationY) {
        float[] matrixValues = getMatrixValues(getImageMatrix());
        Matrix imageMatrix = getImageMatrix();

        imageMatrix.getValues(matrixValues);
        float translateX = matrixValues[Matrix.MTRANS_X] + translationX;
        float translateY = matrixValues[Matrix.MTRANS_Y] + translationY;
        int viewContentWidth = getScaledWidth();
        int viewContentHeight = getScaledHeight();
        int viewDisplayWidth = getWidth();
        int viewDisplayHeight = getHeight();
        // maxTrans is how far the scaled content overhangs the view on each axis, or 0 when it
        // fits.
        int maxTransX = Math.max(0, viewContentWidth - viewDisplayWidth);
        int maxTransY = Math.max(0, viewContentHeight - viewDisplayHeight);

        /*
         * Constrain slop - image must remain on screen
         */
        if(translateX < -maxTransX) {
            float t = translateX + maxTransX;
            translationX -= t;
        }
        else if (translateX + viewContentWidth > viewDisplayWidth + maxTransX) {
            float t = translateX + viewContentWidth - viewDisplayWidth - maxTransX;
            translationX -= t;
        }

        if(translateY < -maxTransY) {
            float t = translateY + maxTransY;
            translationY -= t;
        }
        else if(translateY + viewContentHeight > viewDisplayHeight + maxTransY) {
            float t = translateY + viewContentHeight - viewDisplayHeight - maxTransY;
            translationY -= t;
        }
        return new float[] { translationX, translationY };
    }

    /**
     * Apply the scale type and record the base matrix; optionally remember the type for resets
     */
    private void setScaleTypeInternal(ScaleType scaleType, boolean saveState ) {
        // Each call records the resulting matrix as the new base, including the switch to MATRIX
        // at the start of a pinch. Only calls with saveState change the scale type that resets go
        // back to.
        super.setScaleType(scaleType);
        saveBaseMatrix();
        if(saveState) {
            baseScaleType = scaleType;
        }
    }

    private float[] getMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        // A null matrix yields an array of nine zeros.
        if (matrix != null) {
            matrix.getValues(values);
        }
        return values;
    }

    private void saveBaseMatrix() {
        baseMatrixValues = getMatrixValues(getImageMatrix());
        updateScrollable();
    }

    private void resetMatrix() {
        // Rebuilds the matrix from the base scale and translation only, then restores the saved
        // scale type and clears userScaled.
        Matrix matrix = new Matrix();
        matrix.postScale(baseMatrixValues[Matrix.MSCALE_X], baseMatrixValues[Matrix.MSCALE_Y]);
        matrix.postTranslate(baseMatrixValues[Matrix.MTRANS_X], baseMatrixValues[Matrix.MTRANS_Y]);

        setImageMatrix(matrix);
        setScaleTypeInternal(baseScaleType,false);
        updateScrollable();
        userScaled = false;
    }

    private void updateScrollable() {
        ScaleType scaletype = getScaleType();
        // Only these scale types can leave content larger than the view. Any other type never
        // scrolls.
        if(scaletype == ScaleType.MATRIX || scaletype == ScaleType.CENTER || scaletype == ScaleType.CENTER_CROP ) {
            scrollable = (getScaledWidth() > getWidth() || getScaledHeight() > getHeight());
        }
        else {
            scrollable = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. Returning false, when the image is neither zoomed nor
        // larger than the view, means a down event is not claimed and the rest of that gesture is
        // not delivered here.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return userScaled || scrollable;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Each time the view becomes visible again, it starts unzoomed.
        if(visibility == View.VISIBLE) {
            resetMatrix();
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // An outside change of scale type becomes the new base and the new reset type.
        setScaleTypeInternal(scaleType, true );
    }
}
