/*
 * An ImageView that supports pinch zoom, double-tap reset and drag panning. It does this by
 * editing its image matrix directly. The scale listener scales around the pinch focus and keeps
 * the x scale between the remembered default scale and maxScaleFactor. The gesture listener pans
 * only when the scaled image is larger than the view, and it clips each move to the image bounds.
 * doSetScaleType captures the current matrix as the default transformation, and reset restores
 * that transformation. onTouchEvent passes every event to both detectors.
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
public class ScalableImageView extends ImageView {

  /**
   * Holds the nine values of the image matrix, captured by rememberTransformation. Index 0
   * (MSCALE_X) is the smallest x scale that pinching may reach.
   */
  private float[] defaultTransformation;
  private ScaleType defaultScaleType;
  private ScaleGestureDetector scaleDetector;
  private GestureDetector gestureDetector;
  private boolean isScaling;
  private boolean shouldScroll;
  private float maxScaleFactor;

  public ScalableImageView(Context context) {
    super(context);
    // This must run before reset, because reset reads defaultTransformation and defaultScaleType,
    // and both are still null until doSetScaleType fills them.
    doSetScaleType(getScaleType(), true);
    reset();
    ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
        isScaling = false;
      }

      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        computeMaxScale();
        isScaling = true;
        return true;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        // Passing false keeps defaultScaleType unchanged, so a later reset can return to it.
        // doSetScaleType still re-captures defaultTransformation from the current matrix, so the
        // matrix at the start of zooming becomes the lower bound.
        if (getScaleType() != ScaleType.MATRIX) {
          // Set ScaleType to MATRIX without remembering this as the default ScaleType
          doSetScaleType(ScaleType.MATRIX, false);
        }
        Matrix matrix = getImageMatrix();
        if (matrix == null)
          matrix = new Matrix();
        float scaleFactor = detector.getScaleFactor();
        float[] tValues = getTransformationValues(matrix);
        float defaultScaleX = defaultTransformation[0];
        float nextScaleFactorX = tValues[0] * scaleFactor;
        // Example: default scale 0.5, current scale 0.6 and pinch factor 0.8 give 0.48. That is
        // below 0.5, so the view resets instead of shrinking further.
        if (nextScaleFactorX < defaultScaleX) {
          // Do not scale down less than the original scale
          reset();
        } else {
          // Example: max 3.0, current 2.5 and pinch factor 1.5 would give 3.75. The factor becomes
          // 3.0 / 2.5 = 1.2, so the scale lands on exactly 3.0.
          if (nextScaleFactorX > maxScaleFactor) {
            // Clamp the factor so that the x scale ends up exactly at maxScaleFactor
            scaleFactor = maxScaleFactor / tValues[0];
          }
          matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
          updateShouldScroll();
        }
        setImageMatrix(matrix);
        invalidate();
        return true;
      }
    };
    scaleDetector = new ScaleGestureDetector(context, scaleListener);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        reset();
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Panning is ignored while a pinch is in progress. The scroll distances are the previous
        // position minus the current one, so they are negated before the translation is applied.
        if (!scaleDetector.isInProgress() && shouldScroll) {
          float[] translation = computeTranslation(-distanceX, -distanceY);
          Matrix matrix = getImageMatrix();
          matrix.postTranslate(translation[0], translation[1]);
          setImageMatrix(matrix);
          invalidate();
          return true;
        } else
          return false;
      }
    });
  }

  private float[] getTransformationValues(Matrix matrix) {
    float[] values = new float[9];
    if (matrix != null)
      matrix.getValues(values);
    return values;
  }

  /**
   * The context is cast to Activity, so this view must be created with an Activity context.
   * Example: a 2000x1000 image on an 800x1280 screen gives max(0.78, 2.5) = 2.5, which doubles to
   * 5.0. Without a drawable, the previous maxScaleFactor is kept.
   */
  private void computeMaxScale() {
    DisplayMetrics dm = new DisplayMetrics();
    ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
    Drawable d = getDrawable();
    if (d != null) {
      // maxScaleFactor is chosen as twice the ratio between image size and screen size
      maxScaleFactor = Math.max((float)d.getIntrinsicHeight() / dm.heightPixels, (float)d.getIntrinsicWidth() / dm.widthPixels);
      maxScaleFactor *= 2;
      // Ensure that maxScaleFactor is at least 1 in order to avoid that the image is scaled down during zooming
      maxScaleFactor = Math.max(maxScaleFactor, 1);
    }
  }

  /**
   * Returns the adjusted dx and dy so that the image stays inside the view and its overflow.
   * Example: image width 1000 and view width 400 give maxOffscreenX 600. With translation -500 and
   * dx -200, newX is -700, so dx becomes -100 and the image stops at -600. An image narrower than
   * the view stays fully inside the view.
   */
  private float[] computeTranslation(float dx, float dy) {
    float[] tValues = getTransformationValues(getImageMatrix());
    getImageMatrix().getValues(tValues);
    // Clip translation if it would move too far
    float newX = tValues[Matrix.MTRANS_X] + dx;
    float newY = tValues[Matrix.MTRANS_Y] + dy;
    int imageWidth = getScaledWidth();
    int imageHeight = getScaledHeight();
    int viewportWidth = getWidth();
    int viewportHeight = getHeight();
    int maxOffscreenX = Math.max(0, imageWidth - viewportWidth);
    int maxOffscreenY = Math.max(0, imageHeight - viewportHeight);
    if (newX < -maxOffscreenX)
      dx -= maxOffscreenX + newX;
    else if (imageWidth + newX > viewportWidth + maxOffscreenX)
      dx -= (imageWidth + newX) - viewportWidth - maxOffscreenX;
    if (newY < -maxOffscreenY)
      dy -= maxOffscreenY + newY;
    else if (imageHeight + newY > viewportHeight + maxOffscreenY)
      dy -= (imageHeight + newY) - viewportHeight - maxOffscreenY;
    return new float[] {dx, dy};
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    scaleDetector.onTouchEvent(event);
    gestureDetector.onTouchEvent(event);
    // Touches are reported as consumed only while a pinch is active or the image can be panned.
    return isScaling || shouldScroll;
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Every time the view becomes visible, the image goes back to its default zoom and position.
    if (visibility == View.VISIBLE)
      reset();
  }

  @Override
  public void setScaleType(ScaleType scaleType) {
    doSetScaleType(scaleType, true);
  }

  /**
   * Every scale type change re-captures the current matrix as the default transformation and
   * recomputes shouldScroll. rememberAsDefault decides only whether the scale type itself becomes
   * the one that reset restores.
   */
  private void doSetScaleType(ScaleType scaleType, boolean rememberAsDefault) {
    super.setScaleType(scaleType);
    rememberTransformation();
    if (rememberAsDefault)
      defaultScaleType = scaleType;
  }

  private void rememberTransformation() {
    defaultTransformation = getTransformationValues(getImageMatrix());
    updateShouldScroll();
  }

  private void updateShouldScroll() {
    ScaleType scaleType = getScaleType();
    // Scrolling is enabled only for these scale types, and only when a scaled dimension exceeds
    // the view.
    if (scaleType == ScaleType.MATRIX || scaleType == ScaleType.CENTER || scaleType == ScaleType.CENTER_CROP)
      shouldScroll = getScaledWidth() > getWidth() || getScaledHeight() > getHeight();
    else
      shouldScroll = false;
  }

  /**
   * The intrinsic width times the matrix x scale, truncated to an int. The result is 0 when there
   * is no drawable.
   */
  private int getScaledWidth() {
    Drawable d = getDrawable();
    return d != null ? (int)(d.getIntrinsicWidth() * getTransformationValues(getImageMatrix())[Matrix.MSCALE_X]) : 0;
  }

  private int getScaledHeight() {
    Drawable d = getDrawable();
    return d != null ? (int)(d.getIntrinsicHeight() * getTransformationValues(getImageMatrix())[Matrix.MSCALE_Y]) : 0;
  }

  /**
   * Rebuilds the matrix from the remembered scale and translation only. Reapplying
   * defaultScaleType then re-captures defaultTransformation from the new matrix and clears any
   * pinch state.
   */
  private void reset() {
    Matrix matrix = new Matrix();
    matrix.postScale(defaultTransformation[Matrix.MSCALE_X], defaultTransformation[Matrix.MSCALE_Y]);
    matrix.postTranslate(defaultTransformation[Matrix.MTRANS_X], defaultTransformation[Matrix.MTRANS_Y]);
    setImageMatrix(matrix);
    doSetScaleType(defaultScaleType, false);
    updateShouldScroll();
    isScaling = false;
  }

}
