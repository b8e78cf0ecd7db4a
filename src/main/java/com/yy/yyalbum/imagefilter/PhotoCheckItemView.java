/*
 * One grid cell. It inflates a layout with a photo image, a check-number badge and a progress bar,
 * and adds it as its only child. updatePhotoViewData binds an item, loads its thumbnail, records
 * the cell's flat position and shows the check number. Taps and long presses on the photo are
 * passed to the listener along with this cell.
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
import com.yy.yyalbum.ui.PhotoImageView;

public class PhotoCheckItemView extends LinearLayout implements View.OnLongClickListener, View.OnClickListener {

    private Context mContext;
	private PhotoImageView mPhotoView;
	protected ProgressBar  mProgressBar;
	protected PhotoSelectCheckNumView mCheckNumView;
	
	protected PhotoCheckItemDataManager.PhotoCheckItemData mItemData;
	protected int mPositionIndex;
	protected PhotoCheckItemViewClickListener mClickListener;
	
	public static interface PhotoCheckItemViewClickListener {
	    public void onItemViewClick(PhotoCheckItemView itemView);
	    
	    public void onItemViewLongClick(PhotoCheckItemView itemView);
	}
	
	public PhotoCheckItemView(Context context) {
		super(context);
		init(context);
	}

	public PhotoCheckItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
    public PhotoCheckItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.mContext = context;
        View view = LayoutInflater.from(mContext).inflate(R.layout.imagefilter_photocheckitem, null);
        mPhotoView = (PhotoImageView) view.findViewById(R.id.imagefilter_photoitem);
        // Listeners are attached only when the layout contains the photo view; without it the cell
        // never reports clicks.
        if (mPhotoView != null) {
            mPhotoView.setOnClickListener(this);
            mPhotoView.setOnLongClickListener(this);
        }
        mCheckNumView = (PhotoSelectCheckNumView) view.findViewById(R.id.imagefilter_photochecknum);
        mProgressBar = (ProgressBar) view.findViewById(R.id.imagefilter_progressbar);
		addView(view);
	}
	
	public void setViewClickListener(PhotoCheckItemViewClickListener l) {
	    mClickListener = l;
	}
	
	/**
	 * Called by the list view when a row goes to the recycler.
	 */
	public void release() {
		mPhotoView.releaseLoader();
	}
	
	public void setItemData(PhotoCheckItemDataManager.PhotoCheckItemData data) {
	    if (data != null) {
	        mItemData = data;
	    }
	}
	
	/**
	 * Passes 0 when unchecked, so checked items get 1-based numbers: check index 0 is displayed as
	 * 1.
	 */
	public void setChecked(boolean checked, int index) {
	    if (mCheckNumView != null) {
	        if (checked) {
	            mCheckNumView.setNum(index + 1);
	        } else {
	            mCheckNumView.setNum(0);
	        }
	    }
	}
	
	public int getPositionIndex() {
		return mPositionIndex;
	}
	
	public void updatePhotoViewData(PhotoCheckItemDataManager.PhotoCheckItemData itemData, int index) {

        // A null item leaves the cell showing its previous photo, position and number.
        if (itemData != null) {
            setItemData(itemData);
            mPhotoView.setPhoto(itemData.mPhotoMd5, ImageCat.NORMAL, ImageSizeType.THUMBNAIL);
            // This stored position is what the adapter reads back when the cell is tapped.
            mPositionIndex = index;
            mPhotoView.notifyContentChanged();

            setChecked(itemData.mChecked, itemData.mCheckIndex);
        }
	}
	
	@Override
    public boolean onLongClick(View v) {
        if (mClickListener != null) {
            mClickListener.onItemViewLongClick(this);
        }
        // Returning false leaves the long press unconsumed, so the framework can also deliver it
        // as a click when released, which toggles the selection.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (mClickListener != null) {
            mClickListener.onItemViewClick(this);
        }
    }

}
