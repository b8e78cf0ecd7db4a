/*
 * An image view for picking a circular avatar crop. On first draw the bitmap is fitted and centred
 * by a matrix. One finger pans it, two fingers pinch-scale it around the fingers' midpoint, and
 * rotateImage turns it about the view centre. A cached dark overlay with a clear circle marks the
 * crop, and clipImage copies the square around that circle from the view's drawing cache. The
 * touch fields keep the previous pointer samples between events, and the context must be a
 * ClipImageActivity so the EXIF orientation can be read.
 */
package com.yy.yyalbum.setavatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.yy.yyalbum.vl.VLDebug;

public class ClipImageView extends ImageView {
    private Context                 mContext            = null;
    /**
     * Null until the first onDraw after layout; rotateImage and panning do nothing while it is
     * null.
     */
    private Matrix                  mMatrix             = null;
    private float                   mBitmapWidth;
    private float                   mBitmapHeight;
    private float                   mCurrentBmHeight;
    private float                   mCurrentBmWidth;
    private float                   mViewWidth;
    private float                   mViewHeight;
    private Bitmap                  mBitmap;
    private Rect                    mDrawingRect        = new Rect();
    private Paint                   mOutlinePaint       = new Paint();
    private Path                    mOutlinePath        = new Path();
    private Rect                    mOutlineRect        = new Rect();
    private Paint                   mGrayPaint          = new Paint();
    private Bitmap                  mTransBmp;
    private float                   lastX;
    private float                   lastY;
    private int                     primaryPointerId;

    /**
     * A value of -1 in lastX0 or lastX1 marks that no previous two-finger sample exists, so the
     * next pinch move starts from scratch.
     */
    private float                   lastX0              = -1;
    private float                   lastY0;
    private float                   lastX1              = -1;
    private float                   lastY1;
    private float                   originMidX;
    private float                   originMidY;
    /**
     * Records whether the previous touch event was a pan or a pinch, so panning can skip the event
     * right after a pinch.
     */
    private int                     lastAction          = ACTION_NONE;
    private float                   originX             = -1;
    private float                   originY             = -1;
    private static int              ACTION_NONE         = 0;
    private static int              ACTION_MOVE         = 1;
    private static int              ACTION_SCALE        = 2;
    private Bitmap                  savedBitmap;

    public ClipImageView(Context context) {
        super(context);
        mContext = context;
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Needs the view to be laid out, because it reads getWidth and getHeight. The smaller scale
     * ratio is used, so the whole bitmap fits and is centred. Example: a 1080x1920 view and a
     * 2000x1000 bitmap give scalex 0.54 and scaley 1.92. scalex is chosen, so the image is
     * 1080x540 with its origin at (0, 690).
     */
    private void init() {
        if (mBitmap == null) {
            return;
        }
        mViewWidth = getWidth();
        mViewHeight = getHeight();
        mBitmapWidth = mBitmap.getWidth();
        mBitmapHeight = mBitmap.getHeight();
        mMatrix = new Matrix();
        float scalex = mViewWidth / mBitmapWidth;
        float scaley = mViewHeight / mBitmapHeight;

        if (scalex < scaley) {
            mCurrentBmWidth = mBitmapWidth * scalex;
            mCurrentBmHeight = mBitmapHeight * scalex;
            originX = (mViewWidth - mCurrentBmWidth) / 2;
            originY = (mViewHeight - mCurrentBmHeight) / 2;

            mMatrix.setValues(new float[] { scalex, 0f, originX, 0f, scalex, originY, 0f, 0f, 1f });
        }
        else {
            mCurrentBmWidth = mBitmapWidth * scaley;
            mCurrentBmHeight = mBitmapHeight * scaley;
            originX = (mViewWidth - mCurrentBmWidth) / 2;
            originY = (mViewHeight - mCurrentBmHeight) / 2;

            mMatrix.setValues(new float[] { scaley, 0f, originX, 0f, scaley, originY, 0f, 0f, 1f });
        }

        getDrawingRect(mDrawingRect);
        int width = mDrawingRect.width();
        int height = mDrawingRect.height();
        int midx = width / 2;
        int midy = height / 2;
        // The crop circle's diameter is 70% of the view's shorter side. Example: width 1080 gives
        // (int)(1080*0.7/2) = 378, so the outline rect spans x 162 to 918 around the centre 540.
        int halfOutlineLength = (int)((width < height ? width : height) * 0.7 / 2);
        mOutlineRect.set(midx - halfOutlineLength, midy - halfOutlineLength, midx + halfOutlineLength, midy
                + halfOutlineLength);
        mOutlinePath.addCircle(midx, midy, halfOutlineLength, Path.Direction.CW);

        mGrayPaint.setARGB(125, 50, 50, 50);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        try {
            // Rotations happen about the bitmap centre, and with a 90 or 270 degree rotation
            // createBitmap swaps the width and height. If the context is not a ClipImageActivity
            // or the EXIF read fails, the exception is logged and mBitmap keeps the unrotated
            // input.
            ExifInterface ei = new ExifInterface(((ClipImageActivity)mContext).getImagePath());
            int attrOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (attrOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                Matrix m = new Matrix();
                m.setRotate(90f, bm.getWidth() / 2, bm.getHeight() / 2);
                mBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            }
            else if (attrOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                Matrix m = new Matrix();
                m.setRotate(180f, bm.getWidth() / 2, bm.getHeight() / 2);
                mBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            }
            else if (attrOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                Matrix m = new Matrix();
                m.setRotate(270f, bm.getWidth() / 2, bm.getHeight() / 2);
                mBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            }
        }
        catch (Exception ex) {
            VLDebug.logEx(Thread.currentThread(), ex);
        }
        super.setImageBitmap(bm);
    }

    public void rotateImage(float degree) {
        if (mMatrix == null || mBitmap == null) {
            return;
        }
        getDrawingRect(mDrawingRect);
        int width = mDrawingRect.width();
        int height = mDrawingRect.height();
        int midx = width / 2;
        int midy = height / 2;

        // postRotate applies the turn after the existing transform, in view coordinates, about the
        // view centre.
        mMatrix.postRotate(degree, midx, midy);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The matrix is built lazily here because the view size is known by draw time. onDraw does
        // not call super.onDraw, so only mBitmap and the overlay are painted.
        if (mMatrix == null) {
            init();
        }
        canvas.drawBitmap(mBitmap, mMatrix, null);
        // Built once at the first canvas size: an 0xcc-alpha black fill with the crop circle
        // cleared to transparent by PorterDuff CLEAR. It is not rebuilt if the size changes later.
        if (mTransBmp == null) {
            mTransBmp = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmp = new Canvas(mTransBmp);
            Paint paint = new Paint();
            paint.setColor(0xcc000000);
            tmp.drawRect(0, 0, tmp.getWidth(), tmp.getHeight(), paint);
            Paint trans = new Paint();
            trans.setColor(0x00000000);
            trans.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            tmp.drawPath(mOutlinePath, trans);
        }
        canvas.drawBitmap(mTransBmp, 0, 0, mOutlinePaint);
    }

    public Bitmap clipImage(boolean isHeadicon) {
        // mOutlinePaint is never configured here, so a default Paint gives a stroke width of 0,
        // and the source rect equals mOutlineRect.
        int strokeWidth = (int)mOutlinePaint.getStrokeWidth();
        int bmWidth = mOutlineRect.width() - strokeWidth * 2;
        int bmHeight = mOutlineRect.height() - strokeWidth * 2;

        Rect srcRect = new Rect();
        srcRect.set(mOutlineRect.left + strokeWidth, mOutlineRect.top + strokeWidth, mOutlineRect.right - strokeWidth,
                mOutlineRect.bottom - strokeWidth);

        // Head icons keep an alpha channel with ARGB_8888; other crops use the smaller RGB_565.
        savedBitmap = Bitmap.createBitmap(bmWidth, bmHeight, isHeadicon ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas cv = new Canvas(savedBitmap);
        // Turning the cache off and on discards any stale cache, so getDrawingCache renders the
        // current matrix and overlay.
        setDrawingCacheEnabled(false);
        setDrawingCacheEnabled(true);
        Rect destRect = new Rect();
        destRect.set(0, 0, bmWidth, bmHeight);
        cv.drawBitmap(getDrawingCache(), srcRect, destRect, null);
        return savedBitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A single pointer pans, and its branch clears the pinch samples so the next pinch starts
        // at scale 1; two or more pointers go to scaling.
        if (event.getPointerCount() == 1) {
            lastX0 = -1;
            lastX1 = -1;
            moveImage(event);
            lastAction = ACTION_MOVE;
        }
        else {
            scaleImage(event);
            lastAction = ACTION_SCALE;
        }
        return true;
    }

    private void moveImage(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();

                // The image moves only when the same pointer as the last sample is still index 0
                // and the previous event was not a pinch. This stops a jump when one finger lifts
                // after a pinch. Example: a move from (100,200) to (130,190) adds 30 to the x
                // translation at dst[2] and -10 to the y translation at dst[5].
                if (event.getPointerId(0) == primaryPointerId && lastAction != ACTION_SCALE
                        && mMatrix != null) {

                    float[] dst = new float[9];
                    mMatrix.getValues(dst);
                    dst[2] += x - lastX;
                    dst[5] += y - lastY;
                    mMatrix.setValues(dst);
                }
                if (primaryPointerId != event.getPointerId(0)) {
                    primaryPointerId = event.getPointerId(0);
                }
                lastX = x;
                lastY = y;

                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                primaryPointerId = event.getPointerId(0);
                break;
        }
    }

    /**
     * 缩放
     * 
     * @param event two-pointer touch event
     */
    private void scaleImage(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                lastX0 = -1;
                lastX1 = -1;
                break;
            case MotionEvent.ACTION_MOVE: {
                float curX0 = event.getX(0);
                float curY0 = event.getY(0);
                float curX1 = event.getX(1);
                float curY1 = event.getY(1);
                // On the first move of a pinch the previous sample is seeded with the current
                // positions, so that step gives a scale of exactly 1.
                if (lastX0 < 0 || lastX1 < 0) {
                    lastX0 = curX0;
                    lastY0 = curY0;
                    lastX1 = curX1;
                    lastY1 = curY1;
                }

                originMidX = 0;
                originMidY = 0;
                double curDistance = Math.hypot(curX1 - curX0, curY1 - curY0);
                double lastDistance = Math.hypot(lastX1 - lastX0, lastY1 - lastY0);
                // The ratio of current to previous finger distance; fingers moving from 200 px to
                // 220 px apart give 1.1.
                float scale = (float)(curDistance / lastDistance);
                float[] origin = { lastX0, lastY0, lastX1, lastY1 };
                if (mMatrix != null) {
                    Matrix invertM = new Matrix();
                    // The previous finger positions are mapped back into bitmap space. preScale
                    // around their midpoint keeps that image point fixed under the fingers. If the
                    // matrix cannot be inverted, the pivot stays at (0,0).
                    if (mMatrix.invert(invertM)) {
                        invertM.mapPoints(origin);
                        originMidX = (origin[0] + origin[2]) / 2;
                        originMidY = (origin[1] + origin[3]) / 2;
                    }

                    mMatrix.preScale(scale, scale, originMidX, originMidY);
                }

                lastX0 = curX0;
                lastY0 = curY0;
                lastX1 = curX1;
                lastY1 = curY1;
                invalidate();
            }
                break;
        }
    }

}
