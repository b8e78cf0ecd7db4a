/*
 * Photo list fragment for the album editor. It turns off load-on-create, removes the header space
 * and quick bar, and resumes the data source's reload once the view exists. A long press reports
 * the item's face md5 or photo md5 to the registered head-icon listener.
 */
package com.yy.yyalbum.albumui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yy.yyalbum.R;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoItemView;
import com.yy.yyalbum.photolist.PhotoListFragment;
import com.yy.yyalbum.ui.LoadingView;

public abstract class AlbumEditFragment extends PhotoListFragment {

	public interface OnHeadIconSelListener {
		void onHeadIconSelected(String imageId);
	}
	
	private OnHeadIconSelListener mOnHeadIconSelListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so loading is left to the resumeReload call in onCreateView.
		mLoadWhenCreate = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		
		removeHeaderSpaceView();
		hideQuickBar();
		
		//请求后台加载数据
		ds().resumeReload();
		
		return ret;
	}
	
	public void setOnHeadIconSelListener(OnHeadIconSelListener l) {
		mOnHeadIconSelListener = l;
	}
	
	@Override
	public boolean onPhotoItemLongClicked(PhotoItemView itemView, View v, PhotoItem item) {
		// An item missing the md5 for its kind, face or photo, is rejected with false, so the
		// listener never gets an empty id.
		if (item.isFace()) {
			if (TextUtils.isEmpty(item.faceMd5())) {
				return false;
			}
		}
		if (!item.isFace()) {
			if (TextUtils.isEmpty(item.photoMd5())) {
				return false;
			}
		}
		
		String imageId = null;
		
		if (item.isFace()) {
			imageId = item.faceMd5();
		}
		if (!item.isFace()) {
			imageId = item.photoMd5();
		}
		
		boolean ret = false;
		// Without a listener the long press is reported as not consumed.
		if (mOnHeadIconSelListener != null) {
			mOnHeadIconSelListener.onHeadIconSelected(imageId);
			ret = true;
		}
		
		return ret;
	}

	@Override
	protected View getLoadingView() {
		LoadingView v = new LoadingView(getActivity());
		v.setMessageOnly(getString(R.string.photo_loading));
		return v;
	}
}
