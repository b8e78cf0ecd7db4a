/*
 * Shows a bitmap that can be panned, pinch-zoomed and double-tap zoomed, drawing it through one
 * Matrix rebuilt from a uniform scale and a translation. init must run first, and until it does,
 * touch, layout and draw do nothing. onLayout fits the whole bitmap inside the view, centers it,
 * and records that fit scale as the minimum. The VLGestureDetector callbacks change scale and
 * translation and then call applyMatrix. correctMatrix snaps those values back into bounds on
 * release and after double taps. onTouchEvent uses the first move of each gesture to decide
 * whether this view or its parent handles the drag.
 */
package com.yy.yyalbum.vl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VLZoomImage extends View
{
    private VLGestureDetector mGestureDetector;
    private Bitmap mBitmap;
    private float mViewWidth, mViewHeight;
    private float mBitmapWidth, mBitmapHeight;
    private Matrix mMatrix;
    /**
     * mScale is the current scale, mScaleX and mScaleY are the scales that fit the width and the
     * height (set in onLayout), and mScaleMin is the smaller fit scale.
     */
    private float mScale, mScaleX, mScaleY, mScaleMin;
    /**
     * View-pixel position of the bitmap's top-left corner, applied after scaling.
     */
    private float mTranslateX, mTranslateY;
    private boolean mInited = false;
    /**
     * Set on ACTION_DOWN and cleared once a non-zero single-finger move decides who owns the drag.
     */
    private boolean mFirstMove;

    /**
     * The bitmap must be non-null, because its size is read at once. requestLayout makes onLayout
     * compute the fit scale, which replaces the placeholder scale of 1 set here.
     */
    public void init(Bitmap bitmap)
    {
        mInited = true;
        this.mTranslateX = 0;
        this.mTranslateY = 0;
        this.mScale = 1;
        this.mScaleMin = 1;
        mMatrix = new Matrix();

        mBitmap = bitmap;
        mBitmapWidth = mBitmap.getWidth();
        mBitmapHeight = mBitmap.getHeight();

        mGestureDetector = new VLGestureDetector(this.getContext(), new VLGestureDetector.VLGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(final MotionEvent e)
            {
                // At or below the fit scale, this zooms in over two steps, first to sqrt(2) times
                // the minimum and then to 2 times it after 250 ms. For example, a minimum of 0.5
                // gives 0.707 and then 1.0. The translation comes from the tap's offset from the
                // view center and is then clamped by correctMatrix.
                if (mScale <= mScaleMin)
                {
                    mScale = mScaleMin * (float)Math.sqrt(2);
                    mTranslateX = mViewWidth / 2 - e.getX();
                    mTranslateY = mViewHeight / 2 - e.getY();
                    correctMatrix();
                    applyMatrix();

                    postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mScale = mScaleMin * 2;
                            mTranslateX = mViewWidth / 2 - e.getX();
                            mTranslateY = mViewHeight / 2 - e.getY();
                            correctMatrix();
                            applyMatrix();
                        }
                    }, 250);
                }
                else
                {
                    // Steps to the geometric midpoint between the current scale and the minimum.
                    // For example, a scale of 2 with a minimum of 0.5 gives 2 * sqrt(0.25) = 1,
                    // and the runnable finishes at the minimum.
                    mScale *= (float)Math.sqrt(mScaleMin / mScale);
                    correctMatrix();
                    applyMatrix();

                    postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mScale = mScaleMin;
                            correctMatrix();
                            applyMatrix();
                        }
                    }, 250);

                    // The field already holds the minimum before the delayed step runs, so another
                    // double tap within 250 ms takes the zoom-in branch.
                    mScale = mScaleMin;
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // The detector reports the old position minus the new one, so the sign is flipped
                // to move the image with the finger. Nothing is clamped until release.
                mTranslateX += -distanceX;
                mTranslateY += -distanceY;
                applyMatrix();
                return true;
            }

            @Override
            public boolean onZoom(MotionEvent event, float scale, float oriCenterX, float oriCenterY, float newCenterX,
                                  float newCenterY)
            {
                // Keeps the bitmap point under the old pinch center under the new center: T' =
                // newCenter - (oriCenter - T) * scale. For example, T = 0, ori = new = 100 and
                // scale = 2 give T' = -100. The scale is not clamped here.
                mTranslateX += newCenterX - (oriCenterX - mTranslateX) * scale - mTranslateX;
                mTranslateY += newCenterY - (oriCenterY - mTranslateY) * scale - mTranslateY;
                mScale *= scale;
                applyMatrix();
                return true;
            }
        });

        requestLayout();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!mInited)
            return false;

        boolean isResponseEvent = true;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                mFirstMove = true;
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Only the first single-finger move that has a historical sample decides
                // ownership. Multi-touch moves go straight to the detector.
                if (mFirstMove && event.getPointerCount() == 1 && event.getHistorySize() >= 1)
                {
                    final float x = event.getX() - event.getHistoricalX(0);
                    final float y = event.getY() - event.getHistoricalY(0);
                    // With zero movement mFirstMove stays true, so the next move makes the
                    // decision.
                    if (x == 0 && y == 0)
                    {
                        isResponseEvent = true;
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    else
                    {
                        // The image already touches the edge in the drag direction, for example
                        // its left edge at or right of the view's left edge while the finger moves
                        // right. The parent may then intercept, and this event is not passed to
                        // the detector.
                        if ((mTranslateX >= 0 && x > 0) ||
                                (mTranslateX <= mViewWidth - mBitmapWidth * mScale && x < 0) ||
                                (mTranslateY >= 0 && y > 0) ||
                                (mTranslateY <= mViewHeight - mBitmapHeight * mScale && y < 0))
                        {
                            mFirstMove = false;
                            isResponseEvent = false;
                            getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        }
                        else
                        {
                            // The drag can still move the image, so the parent is barred from
                            // intercepting for the rest of the gesture.
                            mFirstMove = false;
                            isResponseEvent = true;
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                // Release gives interception back to the parent and snaps any overscroll or
                // under-zoom back into bounds.
                getParent().requestDisallowInterceptTouchEvent(false);
                correctMatrix();
                applyMatrix();
                break;
            }
        }

        if (isResponseEvent)
        {
            return mGestureDetector.onTouchEvent(event);
        }
        else
        {
            return false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (!mInited)
            return;

        super.onLayout(changed, left, top, right, bottom);

        mViewWidth = right - left;
        mViewHeight = bottom - top;
        // Example: a 1080x1920 view with a 2160x2160 bitmap gives scaleX 0.5 and scaleY 0.889. The
        // smaller one, 0.5, fits the width, and translateY = (1920 - 1080) / 2 = 420 centers the
        // bitmap vertically.
        mScaleX = mViewWidth / mBitmapWidth;
        mScaleY = mViewHeight / mBitmapHeight;

        if (mScaleX < mScaleY)
        {
            mScale = mScaleX;
            mTranslateX = 0;
            mTranslateY = (mViewHeight - mBitmapHeight * mScale) / 2;
        }
        else
        {
            mScale = mScaleY;
            mTranslateX = (mViewWidth - mBitmapWidth * mScale) / 2;
            mTranslateY = 0;
        }

        mScaleMin = mScale;

        mMatrix.setScale(mScale, mScale);
        mMatrix.postTranslate(mTranslateX, mTranslateY);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (!mInited)
            return;

        canvas.drawBitmap(mBitmap, mMatrix, null);
    }

    /**
     * Raises the scale to the minimum. On each axis where the scaled bitmap is smaller than the
     * view, it centers the bitmap. Otherwise it clamps the translation to [view - bitmap * scale,
     * 0] so no gap shows at either edge.
     */
    private void correctMatrix()
    {
        if (mScale < mScaleMin)
            mScale = mScaleMin;

        if (mScale < mScaleX)
        {
            mTranslateX = (mViewWidth - mBitmapWidth * mScale) / 2;
        }
        else if (mTranslateX > 0)
        {
            mTranslateX = 0;
        }
        else if (mTranslateX < mViewWidth - mBitmapWidth * mScale)
        {
            mTranslateX = mViewWidth - mBitmapWidth * mScale;
        }

        if (mScale < mScaleY)
        {
            mTranslateY = (mViewHeight - mBitmapHeight * mScale) / 2;
        }
        else if (mTranslateY > 0)
        {
            mTranslateY = 0;
        }
        else if (mTranslateY < mViewHeight - mBitmapHeight * mScale)
        {
            mTranslateY = mViewHeight - mBitmapHeight * mScale;
        }
    }

    /**
     * Rebuilds the matrix from scratch with the scale first and the translation after, so the
     * translation is in unscaled view pixels.
     */
    private void applyMatrix()
    {
        mMatrix.setScale(mScale, mScale);
        mMatrix.postTranslate(mTranslateX, mTranslateY);
        invalidate();
    }

    public VLZoomImage(Context context)
    {
        super(context);
    }

    public VLZoomImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VLZoomImage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
