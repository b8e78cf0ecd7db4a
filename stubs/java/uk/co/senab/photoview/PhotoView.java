/* Stand-in for the PhotoView library in the modified form this app uses (setup/resetDisplay, the
 * custom vertical drag action and the extra listeners), which no served release has. A small working
 * replacement: real matrix zoom (pinch, double tap) and drag on an ImageView. */
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView that zooms and drags once setup() has attached a PhotoViewAttacher. */
public class PhotoView extends ImageView {

    public interface OnMatrixChangedListener2 {
        void onMatrixChanged(Matrix matrix);
    }

    private PhotoViewAttacher mAttacher;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setup() {
        if (mAttacher == null) {
            mAttacher = new PhotoViewAttacher(this);
        }
    }

    /** Fits the current image into the view again, at scale 1. */
    public void resetDisplay() {
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Once attached the attacher draws through the image matrix, fitting the image itself.
        super.setScaleType(mAttacher == null ? scaleType : ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (changed && mAttacher != null) {
            mAttacher.update();
        }
        return changed;
    }

    public void setZoomable(boolean zoomable) {
        mAttacher.setZoomable(zoomable);
    }

    public void setAllowCustomDragAction(boolean allow) {
        mAttacher.mAllowCustomDragAction = allow;
    }

    public void setCustomActionResultListener(PhotoViewAttacher.OnCustomActionResultListener l) {
        mAttacher.mCustomActionResultListener = l;
    }

    public void setOnTouchDownListener(PhotoViewAttacher.OnTouchDownUpListener l) {
        mAttacher.mTouchDownUpListener = l;
    }

    public void setOnImageZoomingListener(PhotoViewAttacher.OnImageZoomingListener l) {
        mAttacher.mImageZoomingListener = l;
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener l) {
        mAttacher.mViewTapListener = l;
    }

    public void setOnMatrixChangedListener2(OnMatrixChangedListener2 l) {
        setup();
        mAttacher.mMatrixChangedListener = l;
    }
}
