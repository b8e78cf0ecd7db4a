/*
 * Wraps a photo view, a progress bar and a shadow mask, all taken from one inflated layout, and
 * passes photo loading, progress values and visibility changes on to them. All three constructors
 * run init, so the child references are set before any setter can be called. Each setter still
 * checks its child for null, because findViewById returns null when the layout has no view with
 * that id.
 */
package com.yy.yyalbum.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.yy.yyalbum.R;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;

/**
 * 支持进度条显示的PhotoImageView
 *
 */
public class PhotoProgressImageView extends LinearLayout {

    private PhotoImageView mPhotoView;
    private SimepleDrawProgressBar mProgressBar;
    private View mShadowMaskView;
    private View mInnerView;
    public PhotoProgressImageView(Context context) {
        super(context);
        init(context);
    }

    public PhotoProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    @SuppressLint("NewApi")
    public PhotoProgressImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflated with no parent, so the root's own layout_ attributes are ignored. It is then
        // added with MATCH_PARENT in both directions so it fills this view.
        mInnerView = LayoutInflater.from(context).inflate(R.layout.layout_photoprogressimageview, null);
        mPhotoView = (PhotoImageView) mInnerView.findViewById(R.id.photoview);
        mProgressBar = (SimepleDrawProgressBar) mInnerView.findViewById(R.id.progressbar);
        mShadowMaskView =  mInnerView.findViewById(R.id.shadowmask);
        addView(mInnerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 设置加载图片
     * @param photoMd5
     * @param imageCat
     * @param sizeType
     */
    public void setPhoto(String photoMd5, ImageCat imageCat, ImageSizeType sizeType) {
        if (mPhotoView != null) {
            mPhotoView.setPhoto(photoMd5, imageCat, sizeType);
        }
    }

    /**
     * 设置进度条是否可见
     * @param visible
     */
    public void setProgressVisible(boolean visible) {
        if (mProgressBar != null) {
            // INVISIBLE rather than GONE keeps the bar's space in the layout, so the photo does
            // not shift when the bar is toggled.
            mProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 设置进度
     * @param progress
     */
    public void setProgress(int progress) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
        }
    }

    /**
     * 设置图片下方的蒙版是否可见
     * @param isVisible
     */
    public void setShadowMaskVisible(boolean isVisible) {
        if (mShadowMaskView != null) {
            // The mask also uses INVISIBLE, for the same reason: it keeps its layout space.
            mShadowMaskView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
