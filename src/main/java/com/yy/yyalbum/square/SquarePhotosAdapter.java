/*
 * Adapter for the photos of one post, each identified by an md5 string and drawn in a
 * PhotoImageView. Tapping a photo opens PhotoGalaryActivity at that md5 and passes this adapter as
 * the source of both the full md5 list and the per-photo extra data, which is built from the
 * PostInfo given to setPostInfo. Rows are recycled: the ViewHolder sits in the view's plain tag
 * and the click listener in a keyed tag, and the listener's position is refreshed on every bind.
 * Posts with more than four photos load thumbnails; smaller posts load middle-size images.
 */
package com.yy.yyalbum.square;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.yy.yyalbum.R;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.galary.BatchPhotoExtraDataProvider;
import com.yy.yyalbum.galary.BatchPhotoMd5sProvider;
import com.yy.yyalbum.galary.PhotoGalaryActivity;
import com.yy.yyalbum.galary.PhotoGalaryExtraData;
import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.ui.PhotoImageView;

import java.util.ArrayList;
import java.util.List;

public class SquarePhotosAdapter extends BaseAdapter implements
		BatchPhotoExtraDataProvider, BatchPhotoMd5sProvider {

	/**
	 * setItems stores the caller's list itself, so later addItems or addFirstItems calls change
	 * that list; setItems must not be given null if an add call or getBatchPhotoMd5s may follow.
	 */
	private List<String> mItems = new ArrayList<String>();
	private PostInfo mPostInfo;
	private Context mContext;

	public SquarePhotosAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		return mItems != null && position >= 0 && position < mItems.size() ? mItems
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		CustomOnClickListener customOnClickListener;
		PhotoImageView photoImageView;
		if (null == convertView) {
			// Inflated with a null parent, so layout params from the item's root are not applied
			// against the list.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_square_photo, null);
			customOnClickListener = new CustomOnClickListener();;
			photoImageView = (PhotoImageView) convertView.findViewById(R.id.square_photo_image_view);
			viewHolder = new ViewHolder();
			viewHolder.photoImageView = photoImageView;
			viewHolder.photoImageView.setTapScaleEnable(false);
			viewHolder.photoImageView.enableProgress(true);
			viewHolder.photoImageView.setOnClickListener(customOnClickListener);

			// Stored under the view's own id as a key so it can sit alongside the ViewHolder in
			// the plain tag and be fetched again when the row is reused.
			convertView.setTag(convertView.getId(), customOnClickListener);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			customOnClickListener = (CustomOnClickListener) convertView.getTag(convertView.getId());
		}
		String photoMd5 = (String) getItem(position);
		photoImageView = viewHolder.photoImageView;

		// The size depends on the total photo count: 5 photos load THUMBNAIL for every cell, while
		// 4 or fewer load MIDDLE.
		if(getCount() > 4) {
			photoImageView.setPhoto(photoMd5, ImageCat.SQUARE, ImageSizeType.THUMBNAIL);
		} else {
			photoImageView.setPhoto(photoMd5, ImageCat.SQUARE, ImageSizeType.MIDDLE);
		}
		// A recycled listener still holds the previous row's position, so it is updated here;
		// otherwise a tap would open the photo bound earlier.
		customOnClickListener.setPosition(position);
		return convertView;
	}

	public void setPostInfo(PostInfo postinfo) {
		mPostInfo = postinfo;
	}

	public void setItems(List<String> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	public void addItems(List<String> items) {
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	public void addFirstItems(List<String> items) {
		mItems.addAll(0, items);
		notifyDataSetChanged();
	}

	/**
	 * Builds one entry per photo, each holding identical fields from the post; 3 photos give 3
	 * identical entries. With no PostInfo set, the list is empty even when there are photos.
	 */
	private ArrayList<PhotoGalaryExtraData> getGalaryExtraDatas() {
		ArrayList<PhotoGalaryExtraData> datas = new ArrayList<PhotoGalaryExtraData>();
		if (mPostInfo != null) {
			for (int i = 0; i < getCount(); i++) {
				PhotoGalaryExtraData data = new PhotoGalaryExtraData(
						mPostInfo.postId, mPostInfo.owner.uid,
						mPostInfo.isLiked, mPostInfo.likeCount,
						mPostInfo.commentCount, mPostInfo.description);
				datas.add(data);
			}
		}
		return datas;
	}

	@Override
	public ArrayList<String> getBatchPhotoMd5s() {
		ArrayList<String> photoMd5s = new ArrayList<String>();
		// Returns a new list so the gallery cannot modify mItems.
		photoMd5s.addAll(mItems);
		return photoMd5s;
	}
	
	@Override
	public ArrayList<PhotoGalaryExtraData> getBatchPhotoExtraDatas() {
		return getGalaryExtraDatas();
	}
	
	/**
	 * One instance per recycled row; it resolves the md5 from mPosition only at click time.
	 */
	private class CustomOnClickListener implements View.OnClickListener {
		int mPosition;
		
		public void setPosition(int position) {
			mPosition = position;
		}
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.square_photo_image_view) {
				// The view's context must be an Activity for this cast to succeed.
				PhotoGalaryActivity.startActivity((Activity)v.getContext(), (String)getItem(mPosition), 6, SquarePhotosAdapter.this, SquarePhotosAdapter.this);

			}
		}
	}

	private static class ViewHolder {
		PhotoImageView photoImageView;
	}
}
