/*
 * Fragment that shows a single photo, identified by its md5, in a zoomable PhotoView. newInstance
 * stores the md5, gallery type and drag flag as arguments, and onCreate reads them back.
 * onCreateView first requests the MIDDLE-size bitmap and shows download progress. The first zoom
 * at scale 1 or more then requests the ORIGIN-size bitmap. onDestroyView cancels both requests and
 * clears the flag, so a recreated view can request the original again. Touch-down, tap and custom
 * drag results are forwarded to the host activity only when it implements GalaryFragmentCallback.
 */
package com.yy.yyalbum.galary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.widget.TextProgressBar;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoGalaryFragment extends YYAlbumBaseFragment implements
		PhotoViewAttacher.OnCustomActionResultListener, PhotoViewAttacher.OnImageZoomingListener,
		PhotoViewAttacher.OnTouchDownUpListener, PhotoViewAttacher.OnViewTapListener {

	/**
	 * These match the raw drag results -1 and 1 mapped in onGetCustomActionResult; any other
	 * result is reported as CUSTOM_ACTION_NONE.
	 */
	public static final int CUSTOM_ACTION_UP = -1;
	public static final int CUSTOM_ACTION_DOWN = 1;
	public static final int CUSTOM_ACTION_NONE = 0;

	/**
	 * 回调
	 */
	public interface GalaryFragmentCallback {
		void onFragmentPhotoViewTouchDown(float x, float y);

		void onFragmentCustomAction(String photoMd5, int actionType);

		void onFragmentTapView(float x, float y);
	}

	/**
	 * keys
	 */
	private static final String KEY_PHOTO_MD5 = "key_photo_md5";
	private static final String KEY_GALARY_TYPE = "key_galary_type";
	private static final String KEY_ALLOWCUSTOMDRAG = "KEY_ALLOWCUSTOMDRAG";

	/**
	 * photogalary_fragment视图
	 */
	private View mInnerView;
	/**
	 * 图片类别（广场图片或普通图片）
	 */
	private ImageCat mImageCat = ImageCat.NORMAL;
	/**
	 * 当前图片的md5
	 */
	private String mPhotoMd5;
	/**
	 * 用于加载图片
	 */
	private CacheModel mCacheModel;
	/**
	 * photogalary_fragment中心的图片
	 */
	private PhotoView mPhotoView;
	/**
	 * photogalary_fragment中间的进度条
	 */
	private TextProgressBar mProgressBar;
	/**
	 * 是否已经请求加载原图
	 */
	private boolean mIsOrigLoaded;
	/**
	 * PhotoGalaryFragment的所有者activity监听的事件
	 */
	private GalaryFragmentCallback mGalaryCallback;
	/**
	 * 从参数中获取的图库类型
	 */
	private int mGalaryType = PHOTO_GALARY_TYPE_NORMAL;

	/**
	 * Only PHOTO_GALARY_TYPE_SQUARE changes behaviour here, by selecting the SQUARE cache
	 * category; every other type loads as NORMAL.
	 */
	public static final int PHOTO_GALARY_TYPE_NORMAL = 0;

	public static final int PHOTO_GALARY_TYPE_LOCALALBUM = 1;
	public static final int PHOTO_GALARY_TYPE_CLOUDALBUM = 2;
	public static final int PHOTO_GALARY_TYPE_LOCATIONALBUM = 3;
	public static final int PHOTO_GALARY_TYPE_PERSONALBUM = 4;
	public static final int PHOTO_GALARY_TYPE_BABYALBUM = 5;
	public static final int PHOTO_GALARY_TYPE_SQUARE = 6;
	public static final int PHOTO_GALARY_TYPE_PRIVACYALBUM = 7;
	public static final int PHOTO_GALARY_TYPE_GRAM = 8;
	public static final int PHOTO_GALARY_TYPE_CHAT = 9;

	public static final int PHOTO_GALARY_TYPE_MAX = 10;

	private boolean mAllowCustomDragAction = false;

	/**
	 * Values go into the arguments bundle so they are restored when the system recreates the
	 * fragment; onCreate assumes this bundle exists.
	 */
	public static PhotoGalaryFragment newInstance(String photoMd5, int type,
			boolean allowCustomDragAction) {

		final PhotoGalaryFragment f = new PhotoGalaryFragment();

		final Bundle args = new Bundle();
		args.putString(KEY_PHOTO_MD5, photoMd5);
		args.putInt(KEY_GALARY_TYPE, type);
		args.putBoolean(KEY_ALLOWCUSTOMDRAG, allowCustomDragAction);
		f.setArguments(args);
		return f;
	}

	public void releaseBitmap() {
		if (mPhotoView != null)
			mPhotoView.setImageBitmap(null);
	}

	public void reloadBitmap() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the activity does not implement the callback, it stays null and every forwarding
		// method below does nothing.
		if (activity instanceof GalaryFragmentCallback) {
			mGalaryCallback = (GalaryFragmentCallback) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPhotoMd5 = getArguments().getString(KEY_PHOTO_MD5);
		mCacheModel = getModel(CacheModel.class);
		mGalaryType = getArguments().getInt(KEY_GALARY_TYPE);
		mAllowCustomDragAction = getArguments().getBoolean(
				KEY_ALLOWCUSTOMDRAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// The inflated view is kept across view recreation. It is detached from any old parent
		// before being returned, because a view that still has a parent cannot be added to a new
		// container.
		if (mInnerView == null) {
			mInnerView = inflater.inflate(R.layout.photogalary_fragment,
					container, false);
		} else {
			if (mInnerView.getParent() != null
					&& mInnerView.getParent() instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) mInnerView.getParent();
				vg.removeView(mInnerView);
			}
		}
		/**
		 * 进度条
		 */
		mProgressBar = (TextProgressBar) mInnerView
				.findViewById(R.id.photo_progressbar);
		/**
		 * 中心图片
		 */
		mPhotoView = (PhotoView) mInnerView.findViewById(R.id.imageView);

		mPhotoView.setup();
		/**
		 * 1.加载图片 2.同时对图片允许拖动动作的控制。
		 */
		// 图片类别
		if (mGalaryType == PHOTO_GALARY_TYPE_SQUARE) {
			mImageCat = ImageCat.SQUARE;
		} else {
			mImageCat = ImageCat.NORMAL;
		}

		mCacheModel.requestLoadBitmap(mPhotoMd5, mImageCat, ImageSizeType.MIDDLE,
				mMidListener);

		// Drag results and touch-down events are wired up only when drag is allowed; zoom is
		// always listened to, so the original can still be loaded.
		if (mAllowCustomDragAction) {
			mPhotoView.setAllowCustomDragAction(true);
			mPhotoView.setCustomActionResultListener(this);
			mPhotoView.setOnTouchDownListener(this);
		}

		mPhotoView.setOnImageZoomingListener(this);
		return mInnerView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both cancels use the same md5, category, size and listener as the requests. Cancelling
		// ORIGIN also covers the case where no zoom ever happened.
		mCacheModel.cancelLoadBitmap(mPhotoMd5, mImageCat, ImageSizeType.MIDDLE,
				mMidListener);
		// 如果点击了放大，获取原图Bitmap，这里也要取消
		mCacheModel.cancelLoadBitmap(mPhotoMd5, mImageCat, ImageSizeType.ORIGIN,
				mOrigListener);
		mIsOrigLoaded = false;
	}

	/**
	 * 加载原图，并设置到PhotoView上
	 */
	private CacheModel.ImageLoadListener mOrigListener = new CacheModel.ImageLoadListener() {
		@Override
		public void onLoad(String imageId, Bitmap bitmap) {
			// A null original is ignored, so the middle-size image stays on screen.
			if (bitmap != null) {
				mPhotoView.setImageBitmap(bitmap);
			}
		}
	};

	/**
	 * 加载中等大小的图片，放大后再加载原图
	 */
	private CacheModel.ImageLoadListener mMidListener = new CacheModel.ImageLoadListener() {

		@Override
		public void onProgress(String imageId, int bytesRead, int totalBytes) {
			if (mProgressBar != null) {
				if (totalBytes > 0 && bytesRead >= 0) {
					// For example, 512 of 2048 bytes gives 25%. When the total is unknown (0 or
					// less), the text is left unchanged, but the bar is still made visible.
					int percent = bytesRead * 100 / totalBytes;
					mProgressBar.setText(percent + "%");
				}
				// 设置显示加载图标
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onLoad(String imageId, Bitmap bitmap) {

			// 用mPhotoView设置当前展示的bitmap,这样就在屏幕中间显示图片
			mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (bitmap != null) {
				mPhotoView.setImageBitmap(bitmap);
				mPhotoView.resetDisplay();
				hidePhotoLoadProgress();
			} else {
				// On failure the progress bar stays visible and shows the failure text instead of
				// a percentage.
				mProgressBar.setFailText("加载失败");
			}
			// Taps are forwarded only after the middle-size load has finished, whether it
			// succeeded or failed.
			mPhotoView.setOnViewTapListener(PhotoGalaryFragment.this);
		}
	};

	@Override
	public void onGetCustomActionResult(int result) {
		
		if (mGalaryCallback != null) {
			int actionType = CUSTOM_ACTION_NONE;
			if (result == -1) {
				actionType = CUSTOM_ACTION_UP;
			} else if (result == 1) {
				actionType = CUSTOM_ACTION_DOWN;
			}
			mGalaryCallback.onFragmentCustomAction(mPhotoMd5, actionType);
		}
	}

	/**
	 * 隐藏进度条
	 */
	private void hidePhotoLoadProgress() {
		// The photo fades in only when the progress bar was visible and an activity is attached;
		// in every other case it is shown at once. The bar is hidden right away, before the fade
		// finishes.
		if (mProgressBar != null) {
			if (mProgressBar.getVisibility() != View.GONE) {
				final Activity activity = getActivity();
				if (activity != null) {
					Animation animateFadeIn = AnimationUtils.loadAnimation(
							activity, android.R.anim.fade_in);
					animateFadeIn
							.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(
										Animation arg0) {
								}

								@Override
								public void onAnimationRepeat(Animation arg0) {
								}
								@Override
								public void onAnimationEnd(Animation arg0) {
									mPhotoView.setVisibility(View.VISIBLE);
								}

							});
					mPhotoView.startAnimation(animateFadeIn);
				} else {
					mPhotoView.setVisibility(View.VISIBLE);
				}
				mProgressBar.setVisibility(View.GONE);
			} else {
				mPhotoView.setVisibility(View.VISIBLE);
			}
		} else {
			mPhotoView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTouchDownUp(float xPercent, float yPercent, boolean isDown) {
		// Only down events are forwarded; up events are dropped.
		if (isDown && mGalaryCallback != null) {
			mGalaryCallback.onFragmentPhotoViewTouchDown(xPercent, yPercent);
		}
	}

	@Override
	public void onViewTap(View view, float x, float y) {
		
		if (mGalaryCallback != null) {
			mGalaryCallback.onFragmentTapView(x, y);
		}
	}

	@Override
	public void onImageZomming(float scaleFactor) {
		// The original image is requested once per view, at the first zoom whose scale factor is 1 or more,
		// for example 1.2; a factor of 0.8 does not trigger it.
		if (!mIsOrigLoaded && !(scaleFactor < 1)) {
			mIsOrigLoaded = true;
			mCacheModel.requestLoadBitmap(mPhotoMd5, mImageCat,
					ImageSizeType.ORIGIN, mOrigListener);
		}
	}

}
