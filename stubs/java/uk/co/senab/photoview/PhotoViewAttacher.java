/* Stand-in for the PhotoView library in the modified form this app uses (setup/resetDisplay, the
 * custom vertical drag action and the extra listeners), which no served release has. A small working
 * replacement: real matrix zoom (pinch, double tap) and drag on an ImageView. */
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zoom and drag for a PhotoView through its image matrix: the base matrix fits the image in the
 * view, the user's matrix adds pinch/double-tap zoom (1x to 3x) and drag. At scale 1, with the
 * custom drag action allowed, a vertical drag past a fifth of the view's height reports -1 (up)
 * or 1 (down) on release, 0 for a shorter drag.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

    public interface OnCustomActionResultListener {
        void onGetCustomActionResult(int result);
    }

    public interface OnImageZoomingListener {
        void onImageZomming(float scaleFactor);
    }

    public interface OnTouchDownUpListener {
        void onTouchDownUp(float xPercent, float yPercent, boolean isDown);
    }

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private static final float MAX_SCALE = 3f;

    private final ImageView mView;
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private boolean mZoomable = true;
    private float mDragY;
    private boolean mDragging;

    boolean mAllowCustomDragAction;
    OnCustomActionResultListener mCustomActionResultListener;
    OnTouchDownUpListener mTouchDownUpListener;
    OnImageZoomingListener mImageZoomingListener;
    OnViewTapListener mViewTapListener;
    PhotoView.OnMatrixChangedListener2 mMatrixChangedListener;

    public PhotoViewAttacher(ImageView view) {
        mView = view;
        view.setOnTouchListener(this);
        view.setScaleType(ImageView.ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                if (getScale() <= 1f && mAllowCustomDragAction) {
                    mDragging = true;
                    mDragY -= dy;
                    mSuppMatrix.postTranslate(0, -dy);
                } else {
                    mSuppMatrix.postTranslate(-dx, -dy);
                    keepInBounds();
                }
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mZoomable) {
                    zoom((getScale() < 2f ? 2f : 1f) / getScale(), e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mViewTapListener != null) {
                    mViewTapListener.onViewTap(mView, e.getX(), e.getY());
                }
                return true;
            }
        });
        update();
    }

    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
        update();
    }

    public float getScale() {
        float[] v = new float[9];
        mSuppMatrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    /** Fits the drawable into the view again and drops the user's zoom and drag. */
    public void update() {
        mSuppMatrix.reset();
        mBaseMatrix.reset();
        Drawable d = mView.getDrawable();
        int vw = mView.getWidth(), vh = mView.getHeight();
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int w = Math.max(v.getWidth(), 1), h = Math.max(v.getHeight(), 1);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDragY = 0;
            mDragging = false;
            if (mTouchDownUpListener != null) {
                mTouchDownUpListener.onTouchDownUp(ev.getX() / w, ev.getY() / h, true);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mTouchDownUpListener != null) {
                mTouchDownUpListener.onTouchDownUp(ev.getX() / w, ev.getY() / h, false);
            }
            if (mDragging) {
                mDragging = false;
                float limit = h / 5f;
                if (mCustomActionResultListener != null) {
                    mCustomActionResultListener.onGetCustomActionResult(mDragY < -limit ? -1 : (mDragY > limit ? 1 : 0));
                }
                mSuppMatrix.postTranslate(0, -mDragY);
                apply();
            }
            break;
        }
        if (mZoomable) {
            mScaleDetector.onTouchEvent(ev);
        }
        mGestureDetector.onTouchEvent(ev);
        return true;
    }

    private void zoom(float factor, float x, float y) {
        float scale = getScale();
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        mSuppMatrix.postScale(target / scale, target / scale, x, y);
        keepInBounds();
        apply();
        if (mImageZoomingListener != null) {
            mImageZoomingListener.onImageZomming(target);
        }
    }

    /** Keeps the zoomed image covering the view (or centred where it is smaller). */
    private void keepInBounds() {
        Drawable d = mView.getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        mDrawMatrix.mapRect(r);
        float vw = mView.getWidth(), vh = mView.getHeight();
        float dx = r.width() <= vw ? (vw - r.width()) / 2 - r.left : (r.left > 0 ? -r.left : (r.right < vw ? vw - r.right : 0));
        float dy = r.height() <= vh ? (vh - r.height()) / 2 - r.top : (r.top > 0 ? -r.top : (r.bottom < vh ? vh - r.bottom : 0));
        mSuppMatrix.postTranslate(dx, dy);
    }

    private void apply() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        mView.setImageMatrix(mDrawMatrix);
        if (mMatrixChangedListener != null) {
            mMatrixChangedListener.onMatrixChanged(mDrawMatrix);
        }
    }
}
