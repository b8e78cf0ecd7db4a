/*
 * Shows one photo cell in the photo-selection list: it inflates a layout holding a
 * FilterEffectImageView, a check-number badge and a progress bar, and adds it as its only child.
 * The adapter drives it through updatePhotoViewData, which sets the filter, requests the thumbnail
 * by its md5 and, in mode 1, shows the selection number. Clicks and long clicks on the photo are
 * passed to one PhotoSelectItemViewClickListener, with this view as the argument. The photo view
 * calls back onLoadStart and onLoadFinished, which show and hide the progress bar.
 */
package com.yy.yyalbum.imagefilter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.yy.yyalbum.R;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;

/**
 * 照片选择界面的照片单元View
 */

public class PhotoSelectItemView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, FilterEffectImageView.FilterEffectImageViewCallback {

	//照片
	protected FilterEffectImageView mPhotoView;
	
	protected PhotoSelectCheckNumView mCheckNumView;
	protected ProgressBar mProgressBar;
		
	//自身数据
	protected PhotoSelectItemData mItemData;
	
	//用于View复用时获取操作数据
	protected int mPositionIndex;
	/**
	 * Only mode 1 touches the check badge; in other modes the badge keeps whatever it showed last.
	 */
	protected int mMode;
	
	protected PhotoSelectItemViewClickListener mClickListener;

	private Context mContext;
	
	/**
	 * Set by setBlankImage and cleared only by a setItemData call that succeeds.
	 */
	private boolean mIsBlankItem = false;
	
	private boolean mUseImageFilter = false;
	
	public interface PhotoSelectItemViewClickListener
	{
		public void onItemViewClick(PhotoSelectItemView itemview);
		
		//返回是否处理
		public boolean onItemViewLongClick(PhotoSelectItemView itemview);
	}
	
	public PhotoSelectItemView(Context context) {
		super(context);
		init(context);
	}

	public PhotoSelectItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public PhotoSelectItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Listeners are attached only if the layout really holds the photo view, and this view
	 * receives both the clicks and the load callbacks.
	 */
	private void init(Context context)
	{
		mContext = context;
		View baseview = LayoutInflater.from(mContext).inflate(R.layout.imagefilter_photoselectitem, null);

		mPhotoView = (FilterEffectImageView)baseview.findViewById(R.id.imagefilter_photoitem);
		if(mPhotoView != null)
		{
			mPhotoView.setOnClickListener(this);
			mPhotoView.setOnLongClickListener(this);
			mPhotoView.setCallback(this);
		}
		
		mCheckNumView = (PhotoSelectCheckNumView)baseview.findViewById(R.id.imagefilter_photochecknum);
		mProgressBar = (ProgressBar)baseview.findViewById(R.id.imagefilter_progressbar);
		
		addView(baseview);
	}
	
	
	/**
	 * Returns false and changes nothing for null data, so callers can skip the rest of an update.
	 * Otherwise it applies the filter index, requests the normal-category thumbnail for photoMd5,
	 * attaches the data and clears the blank flag.
	 */
	public boolean setItemData(PhotoSelectItemData data)
	{
		boolean ret = false;
		
		if(data != null)
		{
			mItemData = data;
			mPhotoView.setImageFilter(data.filterIndex);
			mPhotoView.setPhoto(data.photoMd5, ImageCat.NORMAL, ImageSizeType.THUMBNAIL);
			mPhotoView.setData(data);
			mIsBlankItem = false;
			ret = true;
		}
		return ret;
	}
	
	public void setBlankImage()
	{
		mIsBlankItem = true;
		mPhotoView.setImageBitmap(null);
		mPhotoView.setBlankFlag(true);
	}
	
	public boolean isBlankItem()
	{
		return mIsBlankItem;
	}
	
	public void setUseImageFilter(boolean use)
	{
		mUseImageFilter = use;
		mPhotoView.setUseFilterEffect(use);
	}
	
	public boolean getUseImageFilter()
	{
		return mUseImageFilter;
	}
	
	public void setItemViewClickListener(PhotoSelectItemViewClickListener listener)
	{
		mClickListener = listener;
	}
	
	/**
	 * The badge shows 0 when unchecked; when checked, a checkIndex of 2 shows 3.
	 */
	public void setChecked(boolean checked, int number)
	{
		if(mCheckNumView != null)
		{
			if(checked)
			{
				//number从0开始，在界面上要求显示从1开始
				mCheckNumView.setNum(number + 1);
			}else
				mCheckNumView.setNum(0);
		}
	}
	
	public void release()
	{
		mPhotoView.releaseLoader();
	}
	
	public void cancelImageFilterTask()
	{
		mPhotoView.cancelImageFilterTask();
	}
	
	
	public int getPositionIndex()
	{
		return mPositionIndex;
	}
	
	public PhotoSelectItemData getItemData()
	{
		return mItemData;
	}
	
	/**
	 * Mode and position are stored only after the data is accepted, so null data leaves the
	 * previous row's position in place.
	 */
	public void updatePhotoViewData(PhotoSelectItemData data, int position, int mode)
	{
		if(setItemData(data))
		{
			mMode = mode;
			mPositionIndex = position;
			mPhotoView.notifyContentChanged();
			updateByMode();
		}
	}
	
	private void updateByMode()
	{
		if(mMode == 1)
		{
			setChecked(mItemData.checked, mItemData.checkIndex);
		}
	}

	/**
	 * 长按处理
	 */
	@Override
	public boolean onLongClick(View v) {
		// With no listener this returns false, so the long press is left unconsumed.
		return (mClickListener != null) ? mClickListener.onItemViewLongClick(PhotoSelectItemView.this) : false;
	}

	/**
	 * 单击处理
	 */
	@Override
	public void onClick(View v) {
		if(mClickListener != null)
			mClickListener.onItemViewClick(PhotoSelectItemView.this);
	}

	/**
	 * Shows the spinner while the thumbnail loads; the layout may lack the bar, hence the null
	 * check.
	 */
	@Override
	public void onLoadStart() {
		//加载缩略图
		if(mProgressBar != null)
			mProgressBar.setVisibility(View.VISIBLE);
	}


	@Override
	public void onLoadFinished() {
		//加载缩略图
		if(mProgressBar != null)
			mProgressBar.setVisibility(View.GONE);
	}

}
