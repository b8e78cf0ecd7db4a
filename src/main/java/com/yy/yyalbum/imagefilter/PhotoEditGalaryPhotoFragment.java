/*
 * Shows one gallery photo in a zoomable view with an overlaid movable text layer, and applies the
 * chosen image filter. onCreateView requests the middle-size bitmap from the cache model; when it
 * arrives, mMidListener shows it and, for a non-zero filter index, shows the progress bar and runs
 * the filter task, whose finish or cancel callback hides the bar. transferData copies the text
 * overlay between the item data and the text view, converting its centre between view space and
 * the space of the fitted image. Matrix changes, the first layout, text edits and watermark
 * messages all go through transferData.
 */
package com.yy.yyalbum.imagefilter;

import HaoRan.ImageFilter.IImageFilter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLFreeStyleTextView;
import com.yy.yyalbum.vl.VLTaskScheduler;

import uk.co.senab.photoview.PhotoView;

public class PhotoEditGalaryPhotoFragment extends YYAlbumBaseFragment implements
		ImageFilterProcessTask.ImageFilterProcessTaskCallback {
	private ProgressBar mProgressBar;
	private View mInnerView;
	private CacheModel mCacheModel;
	private PhotoSelectItemData mItemData;
	private PhotoView mPhotoView;
	private boolean mZoomable = true;
	private VLFreeStyleTextView mFreeStyleTextView;
	/**
	 * One filter task per fragment; onCreateView sets this fragment as its callback before any
	 * load can finish.
	 */
	private ImageFilterProcessTask mFilterTask = new ImageFilterProcessTask();

	/**
	 * Each load resets the scale type and display, so a reloaded page starts unzoomed.
	 */
	private CacheModel.ImageLoadListener mMidListener = new CacheModel.ImageLoadListener() {
		@Override
		public void onLoad(String imageId, Bitmap bitmap) {
			mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mPhotoView.setImageBitmap(bitmap);
			mPhotoView.resetDisplay();

			// Index 0 skips filtering; other indexes show the unfiltered bitmap under the progress
			// bar while the task runs.
			if (mItemData.filterIndex == 0) {
				hidePhotoLoadProgress();
			} else {
				showPhotoLoadProgress(bitmap);
				ImageFilterModel filterModel = getModel(ImageFilterModel.class);
				IImageFilter filter = filterModel.getImageFilter(mItemData.filterIndex);
				mFilterTask.execute(mPhotoView, bitmap, imageId, ImageSizeType.MIDDLE, filter);
			}
		}
	};

	public PhotoEditGalaryPhotoFragment() {
		// Registered in the constructor so every instance, including recreated ones, gets
		// watermark messages.
		registerMessageIds(YYAlbumConstants.MSG_WATERMARK_UPDATED);
	}

	@Override
	public void onMessage(int eventId, Object eventObj) {
		if (eventId == YYAlbumConstants.MSG_WATERMARK_UPDATED) {
			// The watermark update is handled by scheduling the copy into the view through the
			// task scheduler instead of in the message callback.
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
					PhotoEditGalaryPhotoFragment.this.transferData(true);
				}
			});
		}
	}

	/**
	 * The argument key must match the one read in onCreate.
	 */
	public static PhotoEditGalaryPhotoFragment newInstance(PhotoSelectItemData itemData) {
		PhotoEditGalaryPhotoFragment fragment = new PhotoEditGalaryPhotoFragment();
		Bundle args = new Bundle();
		args.putParcelable("PhotoSelectItemData", itemData);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Called by the gallery when this page is evicted; only the view's image is cleared, and the
	 * next onCreateView loads it again.
	 */
	public void releaseBitmap() {
		if (mPhotoView != null) {
			mPhotoView.setImageBitmap(null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mItemData = args.getParcelable("PhotoSelectItemData");
		}

		// Missing arguments give an item with an empty id, so later code never meets a null item.
		if (mItemData == null) {
			mItemData = new PhotoSelectItemData("");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mCacheModel = getModel(CacheModel.class);
		// The view is kept across view recreation and detached from its old parent, since a view
		// can have only one parent.
		if (mInnerView == null) {
			mInnerView = inflater.inflate(R.layout.photogalary_imagefilter_fragment, container, false);
		} else {
			if (mInnerView.getParent() != null && mInnerView.getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) mInnerView.getParent();
				parent.removeView(mInnerView);
			}
		}
		
		// Listeners are set again on each onCreateView so they refer to the current views.
		mPhotoView = (PhotoView) mInnerView.findViewById(R.id.imageView);
		mPhotoView.setOnMatrixChangedListener2(new PhotoView.OnMatrixChangedListener2() {
			@Override
			public void onMatrixChanged(Matrix matrix) {
				// Stores the zoom scale and translation into the item data, then pushes the text
				// overlay back into the view so it follows the image.
				if (mFreeStyleTextView != null) {
					float[] v = new float[9];
					matrix.getValues(v);
					/*
					 * 
					 * | v[MSCALE_X] v[MSKEW_X] v[MTRANS_X] | [MSKEW_Y]
					 * v[MSCALE_Y] v[MTRANS_Y] | | v[MPERSP_0] v[MPERSP_1]
					 * v[MPERSP_2] |
					 */
					mItemData.mScale = v[Matrix.MSCALE_X];
					mItemData.mTransX = v[Matrix.MTRANS_X];
					mItemData.mTransY = v[Matrix.MTRANS_Y];
					
					transferData(true);
					mFreeStyleTextView.invalidate();
				}
			}
		});
		
		mProgressBar = (ProgressBar) mInnerView.findViewById(R.id.photo_progressbar);
		mFreeStyleTextView = (VLFreeStyleTextView) mInnerView.findViewById(R.id.freeStyleTextView);
		mFreeStyleTextView.setOnChangeListener(new VLFreeStyleTextView.OnChangeListener() {
			@Override
			public void onChange(VLFreeStyleTextView freeStyleTextView) {
				// A text edit copies the view's state into the item data.
				PhotoEditGalaryPhotoFragment.transferData(mItemData, freeStyleTextView, false);
			}
		});

		ViewTreeObserver viewTreeObserver = mFreeStyleTextView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				// On the first layout the view has a size, so the data is pushed into the view and
				// then read back, which fills the relative image size; the listener then removes
				// itself using the call the running API level provides.
				transferData(true);
				PhotoEditGalaryPhotoFragment.this.transferData(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					mFreeStyleTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else {
					mFreeStyleTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});

		// Returns false without change while the view is still unmeasured; the layout listener
		// repeats the call later.
		this.transferData(true);
		mPhotoView.setup();
		mPhotoView.setZoomable(mZoomable);

		mFilterTask.setTaskCallback(this);
		// Load key and listener must match the cancel in onDestroyView.
		mCacheModel.requestLoadBitmap(mItemData.photoMd5, ImageCat.NORMAL, ImageSizeType.MIDDLE, mMidListener);
		return mInnerView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels the request made in onCreateView, using the same key and listener.
		mCacheModel.cancelLoadBitmap(mItemData.photoMd5, ImageCat.NORMAL, ImageSizeType.MIDDLE, this.mMidListener);
	}

	public boolean transferData(boolean dataToView) {
		return transferData(mItemData, mFreeStyleTextView, dataToView);
	}

	public static boolean transferData(PhotoSelectItemData itemData, VLFreeStyleTextView freeStyleTextView,
			boolean dataToView) {
		// Returns false when the view is absent or unmeasured, and true once a copy is made.
		if (freeStyleTextView == null) {
			return false;
		}

		int width = freeStyleTextView.getWidth();
		int height = freeStyleTextView.getHeight();

		if (width == 0 || height == 0) {
			return false;
		}

		// Fits the image inside the view, then stores the text centre relative to the fitted
		// image. Example: image 4000x3000 in a 1000x1000 view gives ratios 4.0 and 3.0, so width
		// fills: 1000x750; a view centre Y of 500 becomes 500 - 125 = 375.
		if (!dataToView) {
			double widthRatio = (double) itemData.imageWidth / width;
			double heightRatio = (double) itemData.imageHeight / height;

			if (widthRatio <= heightRatio) {
				itemData.mRelImageWidth = itemData.imageWidth * height / itemData.imageHeight;
				itemData.mRelImageHeight = height;
			} else {
				itemData.mRelImageWidth = width;
				itemData.mRelImageHeight = itemData.imageHeight * width / itemData.imageWidth;
			}

			itemData.mText = freeStyleTextView.mText;
			itemData.mTextRotate = freeStyleTextView.mTextRotate;
			itemData.mTextCenterX = freeStyleTextView.mTextCenterX - (width - itemData.mRelImageWidth) / 2;
			itemData.mTextCenterY = freeStyleTextView.mTextCenterY - (height - itemData.mRelImageHeight) / 2;
			itemData.mTextColor = freeStyleTextView.mTextColor;
			itemData.mTextWidth = freeStyleTextView.mTextWidth;
			itemData.mTextHeight = freeStyleTextView.mTextHeight;

		} else {
			// Adds the fit offset back: stored Y 375 with a 750-high image in a 1000 view gives
			// 375 + 125 = 500. All three branches copy the same fields.
			if (itemData.mEnabled) {
				freeStyleTextView.mEnabled = itemData.mEnabled;
				freeStyleTextView.mText = itemData.mText;
				freeStyleTextView.mTextRotate = itemData.mTextRotate;
				freeStyleTextView.mTextCenterX = itemData.mTextCenterX + (width - itemData.mRelImageWidth) / 2;
				freeStyleTextView.mTextCenterY = itemData.mTextCenterY + (height - itemData.mRelImageHeight) / 2;
				freeStyleTextView.mTextColor = itemData.mTextColor;
				freeStyleTextView.invalidate();
			} else {
				if (itemData.mTextWidth > 0 && freeStyleTextView.mTextHeight > 0 && itemData.mText.length() > 0) {
					freeStyleTextView.mEnabled = itemData.mEnabled;
					freeStyleTextView.mText = itemData.mText;
					freeStyleTextView.mTextRotate = itemData.mTextRotate;
					freeStyleTextView.mTextCenterX = itemData.mTextCenterX + (width - itemData.mRelImageWidth) / 2;
					freeStyleTextView.mTextCenterY = itemData.mTextCenterY + (height - itemData.mRelImageHeight) / 2;
					freeStyleTextView.mTextColor = itemData.mTextColor;
					freeStyleTextView.invalidate();
				} else {
					freeStyleTextView.mEnabled = itemData.mEnabled;
					freeStyleTextView.mText = itemData.mText;
					freeStyleTextView.mTextRotate = itemData.mTextRotate;
					freeStyleTextView.mTextCenterX = itemData.mTextCenterX + (width - itemData.mRelImageWidth) / 2;
					freeStyleTextView.mTextCenterY = itemData.mTextCenterY + (height - itemData.mRelImageHeight) / 2;
					freeStyleTextView.mTextColor = itemData.mTextColor;
					freeStyleTextView.invalidate();
				}
			}
		}

		return true;
	}

	/**
	 * Only stores the flag; it reaches the PhotoView the next time onCreateView runs.
	 */
	public void setZoomalbe(boolean zoomable) {
		if (mZoomable != zoomable) {
			mZoomable = zoomable;
		}
	}

	/**
	 * Shows the unfiltered bitmap with the spinner while the filter runs.
	 */
	private void showPhotoLoadProgress(Bitmap orgBitmap) {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
		if (mPhotoView != null) {
			mPhotoView.setImageBitmap(orgBitmap);
			mPhotoView.setVisibility(View.VISIBLE);
		}
	}

	private void hidePhotoLoadProgress() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
		if (mPhotoView != null) {
			mPhotoView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finishing and cancelling both hide the spinner, so it never stays up after the task ends.
	 */
	@Override
	public void onTaskFinished(ImageFilterProcessTask task) {
		hidePhotoLoadProgress();
	}

	@Override
	public void onTaskCanceled(ImageFilterProcessTask task) {
		hidePhotoLoadProgress();
	}
}
