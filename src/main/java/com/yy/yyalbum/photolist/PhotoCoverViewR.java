/*
 * Mirror of the left cover block: two small photo tiles stacked in a left column and one large
 * tile to their right, filled from a list in setData. The first two photos go to the small tiles
 * as thumbnails and the third goes to the big tile at MIDDLE size, so the large image is the last
 * photo, not the first. One set of forwarding listeners, shared by all three children, passes
 * events to the outer listeners current at event time.
 */
package com.yy.yyalbum.photolist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.yy.yyalbum.R;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.photolist.PhotoItemView.OnPhotoItemClickListener;
import com.yy.yyalbum.photolist.PhotoItemView.OnPhotoItemLongClickListener;
import com.yy.yyalbum.photolist.PhotoItemView.OnPhotoItemMaskListener;
import com.yy.yyalbum.photolist.PhotoItemView.OnPhotoItemStateListener;
import com.yy.yyalbum.vl.VLDebug;

import java.util.List;

public class PhotoCoverViewR extends RelativeLayout {
	public PhotoCoverViewR(Context context) {
		super(context);
		init(context);
	}

	public PhotoCoverViewR(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public PhotoCoverViewR(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}	

	/**
	 * mPhotoViewBig carries the id photo_cover_item2, though it is placed by RIGHT_OF the first
	 * small tile.
	 */
	private PhotoItemView mPhotoView0, mPhotoView1, mPhotoViewBig;

	private void init(Context context) {
		mPhotoView0 = new PhotoItemView(context);
		mPhotoView0.setId(R.id.photo_cover_item0);
		mPhotoView1 = new PhotoItemView(context);
		mPhotoView1.setId(R.id.photo_cover_item1);
		mPhotoViewBig = new PhotoItemView(context);
		mPhotoViewBig.setId(R.id.photo_cover_item2);

		// Item0 has no position rule, so it sits at the top left; leftMargin 0 keeps the column
		// flush with the edge.
		LayoutParams params0 = new LayoutParams(CalcSize.IMAGE_WIDTH, CalcSize.IMAGE_HEIGHT);
		params0.topMargin = CalcSize.MARGIN_HEIGHT;
		params0.leftMargin = 0;
		mPhotoView0.setLayoutParams(params0);
		addView(mPhotoView0);

		LayoutParams params1 = new LayoutParams(CalcSize.IMAGE_WIDTH, CalcSize.IMAGE_HEIGHT);
		params1.topMargin = CalcSize.MARGIN_HEIGHT;
		params1.leftMargin = 0;
		// BELOW item0 stacks the second small tile under the first, each with its own top margin
		// M.
		params1.addRule(RelativeLayout.BELOW, R.id.photo_cover_item0);
		mPhotoView1.setLayoutParams(params1);
		addView(mPhotoView1);
		
		// Width 2W + MW equals two small widths and one gap. Height 2H + M plus top margin M
		// matches the left column; for example, H = 100 and M = 4 give 208 for both.
		LayoutParams paramsBig = new LayoutParams(CalcSize.IMAGE_WIDTH * 2 + CalcSize.MARGIN_WIDTH, CalcSize.IMAGE_HEIGHT * 2 + CalcSize.MARGIN_HEIGHT);
		paramsBig.topMargin = CalcSize.MARGIN_HEIGHT;
		paramsBig.leftMargin = CalcSize.MARGIN_WIDTH;
		// RIGHT_OF item0 with leftMargin MARGIN_WIDTH leaves one gap between the column and the
		// big tile.
		paramsBig.addRule(RelativeLayout.RIGHT_OF, R.id.photo_cover_item0);
		mPhotoViewBig.setLayoutParams(paramsBig);
		addView(mPhotoViewBig);
		
		setListeners();
	}
	
	/**
	 * The forwarders look up the outer listener fields when each event fires, so later setter
	 * calls apply without rebuilding them.
	 */
	private void setListeners() {
		OnPhotoItemClickListener clickL = new OnPhotoItemClickListener() {
			@Override
			public void onPhotoItemClicked(PhotoItemView item, View v, PhotoItem photo) {
				if (mOnPhotoItemClickListener != null) {
					mOnPhotoItemClickListener.onPhotoItemClicked(item, v, photo);
				} else {
					VLDebug.logW("onPhotoItemClicked but no listener: " + photo);
				}
			}
		};

		OnPhotoItemLongClickListener longClickL = new OnPhotoItemLongClickListener() {
			@Override
			public boolean onPhotoItemLongClicked(PhotoItemView item, View v, PhotoItem photo) {
				if (mOnPhotoItemLongClickListener != null) {
					return mOnPhotoItemLongClickListener.onPhotoItemLongClicked(item, v, photo);
				} else {
					VLDebug.logW("onPhotoItemLongClicked but no listener: " + photo);
					// No outer listener means the long click reports false back to the child view.
					return false;
				}
			}
		};

		OnPhotoItemStateListener stateL = new OnPhotoItemStateListener() {
			@Override
			public void onPhotoItemStateChanged(PhotoItemView item, View v, PhotoItem photo) {
				if (mOnPhotoItemSelClickListener != null) {
					mOnPhotoItemSelClickListener.onPhotoItemStateChanged(item, v, photo);
				} else {
					VLDebug.logW("onPhotoItemSelClicked but no listener:" + photo);
				}
			}
		};
		
		OnPhotoItemMaskListener maskL = new OnPhotoItemMaskListener() {
			@Override
			public void onPhotoItemMask(PhotoItemView item, View v, PhotoItem photo, boolean isAuto) {
				if (mOnPhotoItemMaskListener != null) {
					mOnPhotoItemMaskListener.onPhotoItemMask(item, v, photo, isAuto);
				} else {
					VLDebug.logW("onPhotoItemClicked but no listener: " + photo);
				}
			}
		};

		mPhotoView0.setOnPhotoItemClickListener(clickL);
		mPhotoView0.setOnPhotoItemLongClickListener(longClickL);
		mPhotoView0.setOnPhotoItemSelClickListener(stateL);
		mPhotoView0.setOnPhotoItemMaskListener(maskL);

		mPhotoView1.setOnPhotoItemClickListener(clickL);
		mPhotoView1.setOnPhotoItemLongClickListener(longClickL);
		mPhotoView1.setOnPhotoItemSelClickListener(stateL);
		mPhotoView1.setOnPhotoItemMaskListener(maskL);

		mPhotoViewBig.setOnPhotoItemClickListener(clickL);
		mPhotoViewBig.setOnPhotoItemLongClickListener(longClickL);
		mPhotoViewBig.setOnPhotoItemSelClickListener(stateL);
		mPhotoViewBig.setOnPhotoItemMaskListener(maskL);
	}

	private List<PhotoItem> mPhotos;
	/**
	 * Keeps the given list reference; elements past index 2 are never read.
	 */
	public void setData(List<PhotoItem> photos) {
		mPhotos = photos;
		
		// Null or empty input hides every tile and skips binding.
		if (mPhotos == null || mPhotos.isEmpty()) {
			mPhotoView0.setVisibility(View.GONE);
			mPhotoView1.setVisibility(View.GONE);
			mPhotoViewBig.setVisibility(View.GONE);
			return;
		}

		if (mPhotos.size() > 0) {
			PhotoItem photo = mPhotos.get(0);
			mPhotoView0.setData(photo, ImageSizeType.THUMBNAIL);
			mPhotoView0.setVisibility(View.VISIBLE);
		} else {
			mPhotoView0.setVisibility(View.GONE);
		}

		if (mPhotos.size() > 1) {
			PhotoItem photo = mPhotos.get(1);
			mPhotoView1.setData(photo, ImageSizeType.THUMBNAIL);
			mPhotoView1.setVisibility(View.VISIBLE);
		} else {
			mPhotoView1.setVisibility(View.GONE);
		}

		// Only a list of three or more photos shows the big tile; with two photos the right side
		// stays hidden while the column shows both.
		if (mPhotos.size() > 2) {
			PhotoItem photo = mPhotos.get(2);
			mPhotoViewBig.setData(photo, ImageSizeType.MIDDLE);
			mPhotoViewBig.setVisibility(View.VISIBLE);
		} else {
			mPhotoViewBig.setVisibility(View.GONE);
		}
	}
	
	private OnPhotoItemClickListener mOnPhotoItemClickListener;
	
	public void setOnPhotoItemClickListener(OnPhotoItemClickListener l) {
		mOnPhotoItemClickListener = l;
	}

	private OnPhotoItemLongClickListener mOnPhotoItemLongClickListener;

	public void setOnPhotoItemLongClickListener(OnPhotoItemLongClickListener l) {
		mOnPhotoItemLongClickListener = l;
	}

	private OnPhotoItemStateListener mOnPhotoItemSelClickListener;

	public void setOnPhotoItemSelClickListener(OnPhotoItemStateListener l) {
		mOnPhotoItemSelClickListener = l;
	}
	
	private OnPhotoItemMaskListener mOnPhotoItemMaskListener;

	/**
	 * Passing null is allowed; events then log a warning and go nowhere.
	 */
	public void setOnPhotoItemMaskListener(OnPhotoItemMaskListener l) {
		mOnPhotoItemMaskListener = l;
	}
}
