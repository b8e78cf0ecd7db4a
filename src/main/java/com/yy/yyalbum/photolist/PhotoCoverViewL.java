/*
 * Lays out up to three photos as a cover block, with one large tile on the left and two small
 * tiles stacked to its right, filled from a list in setData. All three child PhotoItemViews share
 * one set of forwarding listeners. These pass click, long click, state and mask events to
 * whichever outer listeners are set when the event happens. setData fills the tiles in list order
 * and hides any tile that has no photo.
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

public class PhotoCoverViewL extends RelativeLayout {
	public PhotoCoverViewL(Context context) {
		super(context);
		init(context);
	}

	public PhotoCoverViewL(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public PhotoCoverViewL(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}	

	/**
	 * The large tile shows the first photo, mPhotoView1 the second and mPhotoView2 the third.
	 */
	private PhotoItemView mPhotoViewBig, mPhotoView1, mPhotoView2;

	private void init(Context context) {
		// Ids are given before the layout rules below refer to them, because RIGHT_OF and BELOW
		// find siblings by these ids.
		mPhotoViewBig = new PhotoItemView(context);
		mPhotoViewBig.setId(R.id.photo_cover_item0);
		mPhotoView1 = new PhotoItemView(context);
		mPhotoView1.setId(R.id.photo_cover_item1);
		mPhotoView2 = new PhotoItemView(context);
		mPhotoView2.setId(R.id.photo_cover_item2);

		// The big tile spans two small tiles and the gap between them. Its top margin plus height
		// is M + 2H + M, which equals two small tiles each with top margin M. For example, with H
		// = 100 and M = 4 both columns reach 208.
		LayoutParams paramsBig = new LayoutParams(CalcSize.IMAGE_WIDTH * 2 + CalcSize.MARGIN_WIDTH, CalcSize.IMAGE_HEIGHT * 2 + CalcSize.MARGIN_HEIGHT);
		paramsBig.topMargin = CalcSize.MARGIN_HEIGHT;
		mPhotoViewBig.setLayoutParams(paramsBig);
		addView(mPhotoViewBig);
		
		LayoutParams params1 = new LayoutParams(CalcSize.IMAGE_WIDTH, CalcSize.IMAGE_HEIGHT);
		params1.topMargin = CalcSize.MARGIN_HEIGHT;
		params1.leftMargin = CalcSize.MARGIN_WIDTH;
		params1.addRule(RelativeLayout.RIGHT_OF, R.id.photo_cover_item0);
		mPhotoView1.setLayoutParams(params1);
		addView(mPhotoView1);

		LayoutParams params2 = new LayoutParams(CalcSize.IMAGE_WIDTH, CalcSize.IMAGE_HEIGHT);
		params2.topMargin = CalcSize.MARGIN_HEIGHT;
		params2.leftMargin = CalcSize.MARGIN_WIDTH;
		params2.addRule(RelativeLayout.RIGHT_OF, R.id.photo_cover_item0);
		// Sits right of the big tile and below mPhotoView1, so the two small tiles stack in one
		// column.
		params2.addRule(RelativeLayout.BELOW, R.id.photo_cover_item1);
		mPhotoView2.setLayoutParams(params2);
		addView(mPhotoView2);
		
		setListeners();
	}
	
	/**
	 * The forwarders read the outer listener fields at event time, so setters called after
	 * construction still take effect.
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
					// With no outer listener, the long click reports false to the child view.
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

		mPhotoViewBig.setOnPhotoItemClickListener(clickL);
		mPhotoViewBig.setOnPhotoItemLongClickListener(longClickL);
		mPhotoViewBig.setOnPhotoItemSelClickListener(stateL);
		mPhotoViewBig.setOnPhotoItemMaskListener(maskL);

		mPhotoView1.setOnPhotoItemClickListener(clickL);
		mPhotoView1.setOnPhotoItemLongClickListener(longClickL);
		mPhotoView1.setOnPhotoItemSelClickListener(stateL);
		mPhotoView1.setOnPhotoItemMaskListener(maskL);

		mPhotoView2.setOnPhotoItemClickListener(clickL);
		mPhotoView2.setOnPhotoItemLongClickListener(longClickL);
		mPhotoView2.setOnPhotoItemSelClickListener(stateL);
		mPhotoView2.setOnPhotoItemMaskListener(maskL);
	}

	private List<PhotoItem> mPhotos;
	/**
	 * Stores the list reference as given; changes to the list show only on the next setData call.
	 */
	public void setData(List<PhotoItem> photos) {
		mPhotos = photos;
		
		// A null or empty list hides all three tiles and returns before any child setData call.
		if (mPhotos == null || mPhotos.isEmpty()) {
			mPhotoViewBig.setVisibility(View.GONE);
			mPhotoView1.setVisibility(View.GONE);
			mPhotoView2.setVisibility(View.GONE);
			return;
		}

		if (mPhotos.size() > 0) {
			PhotoItem photo = mPhotos.get(0);
			// The big tile asks for the MIDDLE image size and the small ones for THUMBNAIL. With
			// two photos, for example, the third tile is hidden; any photo past the third is
			// ignored.
			mPhotoViewBig.setData(photo, ImageSizeType.MIDDLE);
			mPhotoViewBig.setVisibility(View.VISIBLE);
		} else {
			mPhotoViewBig.setVisibility(View.GONE);
		}

		if (mPhotos.size() > 1) {
			PhotoItem photo = mPhotos.get(1);
			mPhotoView1.setData(photo, ImageSizeType.THUMBNAIL);
			mPhotoView1.setVisibility(View.VISIBLE);
		} else {
			mPhotoView1.setVisibility(View.GONE);
		}

		if (mPhotos.size() > 2) {
			PhotoItem photo = mPhotos.get(2);
			mPhotoView2.setData(photo, ImageSizeType.THUMBNAIL);
			mPhotoView2.setVisibility(View.VISIBLE);
		} else {
			mPhotoView2.setVisibility(View.GONE);
		}
	}
	
	private OnPhotoItemClickListener mOnPhotoItemClickListener;
	
	/**
	 * Setters store the outer listener; null is allowed and makes the forwarders log a warning
	 * instead.
	 */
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

	public void setOnPhotoItemMaskListener(OnPhotoItemMaskListener l) {
		mOnPhotoItemMaskListener = l;
	}
}
