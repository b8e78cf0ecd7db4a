/*
 * Shows a photo loaded through CacheModel by its MD5, image category and size type, and can draw
 * download progress as centered percentage text. setPhoto cancels any earlier request, records the
 * new key and asks the cache to load it through a PhotoLoadListener. The listener holds the view
 * weakly and forwards load and progress callbacks, which update the loading flags and show either
 * the bitmap or the failure drawable. releaseLoader cancels the request and clears the key so that
 * late callbacks are dropped.
 */
package com.yy.yyalbum.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLUtils;

import java.lang.ref.WeakReference;

public class PhotoImageView extends TapScaleImageView {
	
	protected String mPhotoMd5;
	protected ImageCat mImageCat;
	protected ImageSizeType mSizeType;
	
	protected PhotoLoadListener mListener;
	
	protected boolean mIsLoading;
	protected boolean mIsLoadDone;
	protected boolean mIsLoadFailed;
	protected int mFailDrawableId;

	// 进度文字属性
	private boolean mEnableProgress;
	private String mTextProgress = "";
	private int mTextColor = Color.BLACK;
	private float mTextSize = VLUtils.dip2px(16);
	private Paint mTextPaint;
	private Rect mBounds;

	public PhotoImageView(Context context) {
		super(context);
		initProgress();
	}

	public PhotoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initProgress();
	}

	public PhotoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initProgress();
	}
	
	public void enableProgress(boolean b) {
		mEnableProgress = b;
	}
	
	public void setFailDrawable(int id) {
		mFailDrawableId = id;
	}

	public void setPhoto(String photoMd5, ImageCat imageCat, ImageSizeType sizeType) {
		if (TextUtils.isEmpty(photoMd5)) {
			VLDebug.logE("ignore empty photoMd5");
			return;
		}
		
		// On the first call mPhotoMd5 is null, so equals is false and the still-null category and
		// size are never compared.
		boolean isNew = !(photoMd5.equals(mPhotoMd5)
				&& mImageCat.equals(imageCat)
				&& mSizeType.equals(sizeType));

		if (isNew) {
			releaseLoader();

			mPhotoMd5 = photoMd5;
			mImageCat = imageCat;
			mSizeType = sizeType;

			mIsLoading = false;
		}
		else {
			// The same key is reloaded only after a failure; a load that is running or finished is
			// left alone.
			if (mIsLoadDone || mIsLoading) {
				return;
			}
		}

		if (mListener == null) {
			// The listener keeps the MD5 it was made for. releaseLoader clears it, so a new key
			// gets a new listener.
			mListener = new PhotoLoadListener(mPhotoMd5, this);
		}
		
		mIsLoadDone = false;
		mIsLoadFailed = false;
		mIsLoading = true;
		mTextProgress = "";

		CacheModel cacheModel = YYAlbumApplication.instance().getModel(CacheModel.class);
		cacheModel.requestLoadBitmap(mPhotoMd5, mImageCat, mSizeType, mListener);
		// If the bitmap was delivered during requestLoadBitmap, mIsLoadDone is already true and
		// the placeholder must not cover it.
		if (!mIsLoadDone) {
			setImageResource(R.color.photo_view_bg);
		}
	}

	public void releaseLoader() {
		if (TextUtils.isEmpty(mPhotoMd5) || mListener == null) {
			return;
		}

		CacheModel cacheModel = YYAlbumApplication.instance().getModel(CacheModel.class);
		cacheModel.cancelLoadBitmap(mPhotoMd5, mImageCat, mSizeType, mListener);
		// Clearing the key makes onImageLoaded drop any callback still arriving for the cancelled
		// request.
		mPhotoMd5 = null;
		mListener = null;
	}

	// ---------------------------
	// 按进度显示

	private void initProgress() {
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(mTextColor);
		mTextPaint.setTextSize(mTextSize);
		mBounds = new Rect();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mEnableProgress) {
			mTextPaint.getTextBounds(mTextProgress, 0, mTextProgress.length(),
					mBounds);
			// Centers the text on its measured bounds. For a 200x200 view with bounds centered at
			// (20, -6), the text is drawn at (80, 106).
			int x = getWidth() / 2 - mBounds.centerX();
			int y = getHeight() / 2 - mBounds.centerY();
			canvas.drawText(mTextProgress, x, y, mTextPaint);		
		}
	}
	
	// ---------------------------

	protected void handleImageLoaded(Bitmap bitmap) {
		if (bitmap != null) {
			setScaleType(ImageView.ScaleType.CENTER_CROP);
			setImageBitmap(bitmap);
		}
		else {
			if (mFailDrawableId != 0) {
				// CENTER draws the failure icon at its own size over the placeholder colour.
				// Without a failure drawable, the placeholder set in setPhoto stays.
				setScaleType(ImageView.ScaleType.CENTER);
				setImageResource(mFailDrawableId);
				setBackgroundResource(R.color.photo_view_bg);
			}
			invalidate();
		}
	}
	
	protected void onImageLoaded(PhotoLoadListener l, String photoMd5,
			Bitmap bitmap) {
		// A callback for an MD5 other than the current one comes from an earlier request and is
		// ignored.
		if (mPhotoMd5 == null || photoMd5 == null
				|| !photoMd5.equals(mPhotoMd5)) {
			return;
		}
		
		mIsLoading = false;
		mTextProgress = "";
		
		if (bitmap != null) {
			mIsLoadDone = true;
			mIsLoadFailed = false;
		}
		else {
			mIsLoadDone = false;
			mIsLoadFailed = true;
		}
		// The finished listener is dropped, so the next setPhoto builds a new one.
		mListener = null;
		handleImageLoaded(bitmap);
	}
	
	protected void onImageLoadProgress(PhotoLoadListener l, String photoMd5, int bytesRead,
			int bytesTotal) {
		if (mEnableProgress) {
			// Progress is a whole percent, rounded down: 512 of 2048 bytes gives 25%. Without a
			// positive total, the previous text is kept but the view still redraws.
			if (bytesRead >= 0 && bytesTotal > 0) {
				int progress = (int) (bytesRead * 100 / bytesTotal);
				mTextProgress = progress + "%";
			}
			invalidate();
		}
	}
	
	// ---------------------------

	protected static class PhotoLoadListener extends CacheModel.ImageLoadListener {
		
		/**
		 * Held weakly so that a pending cache request does not keep the view reachable.
		 */
		WeakReference<PhotoImageView> mViewRef;
		String mImageId;

		public PhotoLoadListener(String imageId, PhotoImageView Listener) {
			mViewRef = new WeakReference<PhotoImageView>(Listener);
			mImageId = imageId;
		}

		@Override
		public void onLoad(String imageId, Bitmap bitmap) {
			PhotoImageView listener = mViewRef.get();
			if (listener != null) {
				// Passes the MD5 captured at construction, not the callback's id, so onImageLoaded
				// compares it against the view's current key.
				listener.onImageLoaded(this, mImageId, bitmap);
			}
		}

		@Override
		public void onProgress(String imageId, int bytesRead, int bytesTotal) {
			PhotoImageView listener = mViewRef.get();
			if (listener != null) {
				listener.onImageLoadProgress(this, mImageId, bytesRead, bytesTotal);
			}
		}
	}
}
