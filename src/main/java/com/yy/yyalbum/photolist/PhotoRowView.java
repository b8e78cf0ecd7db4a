/*
 * Shows one horizontal row of up to three photo thumbnails, each in its own PhotoItemView sized
 * and spaced by CalcSize. setData binds the first three items of a list to the three views and
 * hides any view that has no item. Every child gets the same four forwarding listeners. Each one
 * passes click, long-click, state and mask events to the row-level listener stored at that moment,
 * so those can be set or replaced at any time after construction.
 */
package com.yy.yyalbum.photolist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.vl.VLDebug;

import java.util.List;

public class PhotoRowView extends LinearLayout {

	/**
	 * Last list given to setData, stored as the caller's reference and read only inside setData.
	 */
	private List<PhotoItem> mPhotos;
	/**
	 * Fixed slots for list positions 0, 1 and 2; they are created once in init and never replaced.
	 */
	private PhotoItemView mPhotoView0;
	private PhotoItemView mPhotoView1;
	private PhotoItemView mPhotoView2;
	
	/**
	 * Row-level targets for the child callbacks; each may be null, in which case the event is only
	 * logged as a warning.
	 */
	private PhotoItemView.OnPhotoItemClickListener mOnPhotoItemClickListener;
	private PhotoItemView.OnPhotoItemLongClickListener mOnPhotoItemLongClickListener;
	private PhotoItemView.OnPhotoItemStateListener mOnPhotoItemSelClickListener;
	private PhotoItemView.OnPhotoItemMaskListener mOnPhotoItemMaskListener;
	
	public PhotoRowView(Context context) {
		super(context);
		init(context);
	}
	public PhotoRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	@SuppressLint("NewApi")
	public PhotoRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * All three constructors end here, so every row holds exactly three children in the order 0,
	 * 1, 2.
	 */
	private void init(Context context) {
		mPhotoView0 = new PhotoItemView(context);
		mPhotoView1 = new PhotoItemView(context);
		mPhotoView2 = new PhotoItemView(context);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				CalcSize.IMAGE_WIDTH,
				CalcSize.IMAGE_HEIGHT);
		params.topMargin = CalcSize.MARGIN_HEIGHT;
		// The first view sits flush with the row edge and only the later views get a left margin,
		// which gives equal gaps between neighbours.
		params.leftMargin = 0;
		mPhotoView0.setLayoutParams(params);
		addView(mPhotoView0);
		
		params = new LinearLayout.LayoutParams(
				CalcSize.IMAGE_WIDTH,
				CalcSize.IMAGE_HEIGHT);
		params.topMargin = CalcSize.MARGIN_HEIGHT;
		params.leftMargin = CalcSize.MARGIN_WIDTH;
		// Views 1 and 2 share one LayoutParams object, so a later change to it through either view
		// affects both.
		mPhotoView1.setLayoutParams(params);
		mPhotoView2.setLayoutParams(params);
		addView(mPhotoView1);
		addView(mPhotoView2);
		
		setListeners();
	}
	
	/**
	 * One instance of each forwarding listener serves all three children; the item and photo
	 * arguments tell the receiver which slot fired.
	 */
	private void setListeners() {
		PhotoItemView.OnPhotoItemClickListener clickL = new PhotoItemView.OnPhotoItemClickListener() {
			@Override
			public void onPhotoItemClicked(PhotoItemView item, View v,
					PhotoItem photo) {
				if (mOnPhotoItemClickListener != null) {
					mOnPhotoItemClickListener.onPhotoItemClicked(item, v, photo);
				} else {
					VLDebug.logW("onPhotoItemClicked but no listener: "+photo);
				}
			}			
		};
		PhotoItemView.OnPhotoItemLongClickListener longClickL = new PhotoItemView.OnPhotoItemLongClickListener() {
			@Override
			public boolean onPhotoItemLongClicked(PhotoItemView item, View v,
					PhotoItem photo) {
				// With no listener set, the long click reports false back to the item view.
				boolean ret = false;
				if (mOnPhotoItemLongClickListener != null) {
					ret = mOnPhotoItemLongClickListener.onPhotoItemLongClicked(item, v, photo);
				} else {
					VLDebug.logW("onPhotoItemLongClicked but no listener: "+photo);
				}
				return ret;
			}
		};
		PhotoItemView.OnPhotoItemStateListener stateL = new PhotoItemView.OnPhotoItemStateListener() {
			@Override
			public void onPhotoItemStateChanged(PhotoItemView item, View v,
					PhotoItem photo) {
				if (mOnPhotoItemSelClickListener != null) {
					mOnPhotoItemSelClickListener.onPhotoItemStateChanged(item, v, photo);
				} else {
					VLDebug.logW("onPhotoItemSelClicked but no listener:"+photo);
				}
			}
		};
		PhotoItemView.OnPhotoItemMaskListener maskL = new PhotoItemView.OnPhotoItemMaskListener() {
			@Override
			public void onPhotoItemMask(PhotoItemView item, View v,
					PhotoItem photo, boolean isAuto) {
				if (mOnPhotoItemMaskListener != null) {
					mOnPhotoItemMaskListener.onPhotoItemMask(item, v, photo, isAuto);
				} else {
					VLDebug.logW("onPhotoItemClicked but no listener: "+photo);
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
		mPhotoView2.setOnPhotoItemClickListener(clickL);
		mPhotoView2.setOnPhotoItemLongClickListener(longClickL);
		mPhotoView2.setOnPhotoItemSelClickListener(stateL);
		mPhotoView2.setOnPhotoItemMaskListener(maskL);
	}
	
	public void setData(List<PhotoItem> photos) {
		mPhotos = photos;
		// A null or empty list hides every slot and binds nothing, so the views keep their earlier
		// items while hidden.
		if (mPhotos == null || mPhotos.isEmpty()) {
			mPhotoView0.setVisibility(View.GONE);
			mPhotoView1.setVisibility(View.GONE);
			mPhotoView2.setVisibility(View.GONE);
			return;
		}
		
		// A slot is shown only if the list reaches its index, and items past the third are
		// ignored; for example, a list of two fills slots 0 and 1 and hides slot 2.
		if (mPhotos.size() > 0) {
			PhotoItem pitem = mPhotos.get(0);
			mPhotoView0.setData(pitem, ImageSizeType.THUMBNAIL);
			mPhotoView0.setVisibility(View.VISIBLE);
			// Long-click selection is set on every bind, so it follows the item now bound rather
			// than the previous one.
			mPhotoView0.setLongClickSelEnabled(pitem.isLongClickSelEnabed());
		} else {
			mPhotoView0.setVisibility(View.GONE);
		}
		if (mPhotos.size() > 1) {
			PhotoItem pitem = mPhotos.get(1);
			mPhotoView1.setData(pitem, ImageSizeType.THUMBNAIL);
			mPhotoView1.setVisibility(View.VISIBLE);
			mPhotoView1.setLongClickSelEnabled(pitem.isLongClickSelEnabed());
		} else {
			mPhotoView1.setVisibility(View.GONE);
		}
		if (mPhotos.size() > 2) {
			PhotoItem pitem = mPhotos.get(2);
			mPhotoView2.setData(pitem, ImageSizeType.THUMBNAIL);
			mPhotoView2.setVisibility(View.VISIBLE);
			mPhotoView2.setLongClickSelEnabled(pitem.isLongClickSelEnabed());
		} else {
			mPhotoView2.setVisibility(View.GONE);
		}
	}

	/**
	 * The setters only store the listener; the forwarding callbacks read the field on each event,
	 * so passing null turns forwarding off.
	 */
	public void setOnPhotoItemClickListener(
			PhotoItemView.OnPhotoItemClickListener l) {
		mOnPhotoItemClickListener = l;
	}
	public void setOnPhotoItemLongClickListener(
			PhotoItemView.OnPhotoItemLongClickListener l) {
		mOnPhotoItemLongClickListener = l;
	}
	public void setOnPhotoItemSelClickListener(
			PhotoItemView.OnPhotoItemStateListener l) {
		mOnPhotoItemSelClickListener = l;
	}
	public void setOnPhotoItemMaskListener(
			PhotoItemView.OnPhotoItemMaskListener l) {
		mOnPhotoItemMaskListener = l;
	}
}
