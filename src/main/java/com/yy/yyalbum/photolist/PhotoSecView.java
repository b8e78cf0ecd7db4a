/*
 * Renders the header row of one photo section in a list: its name, optional icon, place, a date or
 * download-progress line, a notification dot and a select button. setData fills the children from
 * a PhotoSec and restyles the date line in both of its branches, so a reused header does not keep
 * the previous section's date styling. Tapping the select button flips the section's state and
 * reports it through OnPhotoSecStateListener. A tap on the row itself reports through
 * OnPhotoSecClickListener.
 */
package com.yy.yyalbum.photolist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLUtils;

public class PhotoSecView extends LinearLayout {

	private TextView mNameTV;
	private TextView mDateTV;
	private TextView mPlaceTV;
	private CircleImageView mIconIV;
	private ImageView mNotiPoint;
	private CheckButton mSelButton;
	private PhotoSec mData;
	
	private OnPhotoSecStateListener mOnPhotoSecStateListener;
	private OnPhotoSecClickListener mOnPhotoSecClickListener;
	
	
	public PhotoSecView(Context context) {
		super(context);
		init(context);
	}
	public PhotoSecView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	@SuppressLint("NewApi")
	public PhotoSecView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.photolist_sec_view, this);
		// The fixed 30dp height uses AbsListView params, so the header is sized as a list row;
		// 10dp padding at top and bottom leaves about 10dp of that height for content.
		int height = VLUtils.dip2px(30.0f);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height);
		setLayoutParams(params);
		int padding = VLUtils.dip2px(10.0f);
		setPadding(padding, padding, padding, padding);
		setGravity(Gravity.CENTER_VERTICAL);
		
		mIconIV = (CircleImageView)findViewById(R.id.iv_icon);
		mNameTV = (TextView)findViewById(R.id.tv_name);
		mDateTV = (TextView)findViewById(R.id.tv_date);
		mPlaceTV = (TextView)findViewById(R.id.tv_place);
		mSelButton = (CheckButton)findViewById(R.id.ib_select);
		mNotiPoint = (ImageView)findViewById(R.id.iv_notify);
		
		// State 1 becomes 2 and any other value becomes 1, then the button redraws using the
		// group's mode; setData must have bound a section with a group before the first tap.
		mSelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mData.state() == 1) {
					mData.setState(2);
				} else {
					mData.setState(1);
				}
				mSelButton.setState(mData.state(), mData.secGroup().mode(), true);
				if (mOnPhotoSecStateListener != null) {
					mOnPhotoSecStateListener.onPhotoSecStateChanged(PhotoSecView.this, v, mData);
				} else {
					VLDebug.logW("onPhotoItemSelClicked but no listener: "+String.valueOf(mData));
				}
			}
		});
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnPhotoSecClickListener != null) {
					mOnPhotoSecClickListener.onPhotoSecClicked(PhotoSecView.this, v, mData);
				} else {
					VLDebug.logW("onPhotoSectionClicked but no listener: "+String.valueOf(mData));
				}
			}
		});
	}
	
	public void setData(PhotoSec data) {
		// Progress is reset to -1 only when a section was bound before, which clears the old
		// download bar; data must not be null.
		if (mData != null) mSelButton.setProgress(-1);
		mData = data;
		
		// The icon shows only when the section asks for it and its icon string is non-empty;
		// otherwise it is hidden.
		if (mData.showIcon()) {
			if (!TextUtils.isEmpty(mData.icon())) {
				mIconIV.setVisibility(View.VISIBLE);
				mIconIV.setPhoto(mData.icon(), ImageCat.SQUARE, ImageSizeType.THUMBNAIL);
			} else {
				mIconIV.setVisibility(View.GONE);
			}
		} else {
			mIconIV.setVisibility(View.GONE);
		}
		mNameTV.setVisibility(View.VISIBLE);
		mNameTV.setText(mData.name());
		if (!TextUtils.isEmpty(mData.place())) {
			mPlaceTV.setVisibility(View.VISIBLE);
			mPlaceTV.setText(mData.place());
		} else {
			mPlaceTV.setVisibility(View.GONE);
		}
		

		boolean bShow = false;
		if (mData.secGroup()!=null && mData.secGroup().mode() == PhotoSecGroup.MODE_DOWNLOAD) {
			// leftCount is how many of this section's photos are still checked in the group's
			// CheckSaver, and downCount is the total minus that; for example, total 10 and left 4
			// give downCount 6, progress 60 and the text 6/10.
			int leftCount = mData.secGroup().checkSaver().getCheckPhotoIdsBySec(mData.secId()).size();
			int totalCount = mData.downCount();
			int downCount = totalCount - leftCount;
			// Progress shows only while photos remain and the counts agree; a left count of 0 or
			// one above the total falls back to the date line.
			if (leftCount > 0 && totalCount > 0 && downCount>=0) {
				mSelButton.setProgress(downCount * 100 / totalCount);
				// setTextSize(float) uses scaled pixels, unlike the pixel size read from resources
				// in the fallback branch.
				mDateTV.setTextSize(16f);
				mDateTV.setTextColor(0xFF808AFF);
				mDateTV.setVisibility(View.VISIBLE);
				mDateTV.setText(downCount + "/" + totalCount);
				bShow = true;
			}
		} 
		if (!bShow) {
			if (!TextUtils.isEmpty(mData.date())) {
				Resources resources = getContext().getResources();
				mDateTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.photo_section_more_text_size));
				mDateTV.setTextColor(resources.getColor(R.color.dark_gray));
				mDateTV.setVisibility(View.VISIBLE);
				mDateTV.setText(mData.date());
			} else {
				mDateTV.setVisibility(View.GONE);
			}
			// Mode 0 is MODE_NORMAL, so outside the progress case the button draws as a plain
			// selection state.
			mSelButton.setState(mData.state(), 0, true);
		}
		
		mNotiPoint.setVisibility(mData.showNoti()?View.VISIBLE:View.GONE);
	}
	
	public void setOnPhotoSecSelListener(OnPhotoSecStateListener l) {
		mOnPhotoSecStateListener = l;
	}
	
	public void setOnPhotoSectionClickListener(OnPhotoSecClickListener l) {
		mOnPhotoSecClickListener = l;
	}
	
	public interface OnPhotoSecStateListener {
		public void onPhotoSecStateChanged(PhotoSecView view, View btnView, PhotoSec data);
	}
	
	public interface OnPhotoSecClickListener {
		public void onPhotoSecClicked(PhotoSecView view, View btnView, PhotoSec data);
	}
}
