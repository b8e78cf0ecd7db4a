/*
 * Binds a list of post messages (likes and comments on posts) to rows of
 * R.layout.item_user_message. Each row shows the poster's avatar and name, a like icon or the
 * comment text, a relative time and the post's thumbnail. Callers fill the list with setItems or
 * addItems, and both call notifyDataSetChanged so the list view asks getCount and getView again.
 * Each row view carries a ViewHolder tag holding its child views and one click listener. The
 * listener reads its item back through getItem to open the poster's profile or the post's detail
 * screen.
 */
package com.yy.yyalbum.uinfo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.gram.PostMessage;
import com.yy.yyalbum.square.SquarePostDetailActivity;
import com.yy.yyalbum.square.SquareUtils;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.ui.PhotoImageView;
import com.yy.yyalbum.user.UserInfoModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostMessageAdapter extends BaseAdapter {

	public static final int PAGE_SIZE = 50;
	
	/**
	 * setItems swaps in the caller's list object itself, so later addItems calls append to that
	 * same list, and getItems hands out this live list.
	 */
	private List<PostMessage> mItems = new ArrayList<PostMessage>();
	
	private Context mContext;
	
	private UserInfoModel mUserInfoModel;
	
	public PostMessageAdapter(Context context, UserInfoModel userInfoModel) {
		mContext = context;
		mUserInfoModel = userInfoModel;
	}
	
	public List<PostMessage> getItems() {
		return mItems;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// An index outside 0..size-1 gives null instead of throwing, e.g. position 3 on a 3-item
		// list.
		return (mItems != null && position >= 0 && position < mItems.size()) ? mItems
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A null convertView means no recycled row is available, so the layout is inflated once
		// and its child lookups and listener are cached in the holder; recycled rows skip straight
		// to rebinding.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_user_message, null);
			
			viewHolder.headerView = (CircleImageView) convertView.findViewById(R.id.post_message_head);
			viewHolder.nicknameView = (TextView) convertView.findViewById(R.id.post_message_nickname);
			viewHolder.commentView = (TextView) convertView.findViewById(R.id.post_message_comment_content);
			viewHolder.likeView = (ImageView) convertView.findViewById(R.id.post_message_liked);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.post_message_time);
			viewHolder.postPhotoView = (PhotoImageView) convertView.findViewById(R.id.post_message_post_cover);
			viewHolder.postPhotoView.setTapScaleEnable(false);
			
			viewHolder.clickListener = new CustomOnClickListener();
			viewHolder.headerView.setOnClickListener(viewHolder.clickListener);
			viewHolder.postPhotoView.setOnClickListener(viewHolder.clickListener);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		PostMessage pm = (PostMessage) getItem(position);
		if (TextUtils.isEmpty(pm.miniUserInfo.iconUrl)) {
			viewHolder.headerView.setImageResource(R.drawable.album_headicon,
					mUserInfoModel.isOfficial(mContext, pm.miniUserInfo.uid));
		} else {
			viewHolder.headerView.setImageUrl(pm.miniUserInfo.iconUrl,
					mUserInfoModel.isOfficial(mContext, pm.miniUserInfo.uid));
		}
		viewHolder.nicknameView.setText(pm.miniUserInfo.name);
		// Both type-specific views are hidden first because a recycled row may still show the like
		// icon or comment of its previous item; a type other than 0 or 1 leaves both hidden.
		viewHolder.commentView.setVisibility(View.GONE);
		viewHolder.likeView.setVisibility(View.GONE);
		// type 1: like, type 0: comment
		if (pm.type == 1) {
			viewHolder.likeView.setVisibility(View.VISIBLE);
		} else if (pm.type == 0){
			viewHolder.commentView.setVisibility(View.VISIBLE);
			viewHolder.commentView.setText(pm.content);
		}
		// The timestamp is in seconds and Date takes milliseconds; the L suffix keeps the product
		// a long, so even an int value of 1,400,000,000 gives 1,400,000,000,000 instead of
		// wrapping.
		viewHolder.timeView.setText(SquareUtils.timeago(new Date(pm.timestamp * 1000L)));
		viewHolder.postPhotoView.setPhoto(pm.photoMd5, ImageCat.SQUARE, ImageSizeType.THUMBNAIL);
		((ViewHolder)convertView.getTag()).clickListener.setPosition(position);
		return convertView;
	}
	
	public void setItems(List<PostMessage> itmes) {
		mItems = itmes;
		notifyDataSetChanged();
	}
	
	public void addItems(List<PostMessage> items) {
		mItems.addAll(items);
		notifyDataSetChanged();
	}
	
	private class ViewHolder {
		CircleImageView headerView;
		TextView nicknameView;
		TextView commentView;
		ImageView likeView;
		TextView timeView;
		PhotoImageView postPhotoView;
		CustomOnClickListener clickListener;
	}
	
	private class CustomOnClickListener implements View.OnClickListener {
		int mPosition;
		public void setPosition(int position) {
			mPosition = position;
		}
		
		@Override
		public void onClick(View v) {
			PostMessage pm = (PostMessage) getItem(mPosition);
			// Only the avatar and the cover have this listener, so these two ids are the only
			// cases; the cover opens the detail screen by poster uid and post id.
			if (v.getId() == R.id.post_message_head) {
				UserProfileActivity.startActivity(mContext, pm.miniUserInfo.uid);
			} else if (v.getId() == R.id.post_message_post_cover) {
				SquarePostDetailActivity.startActivity(mContext, pm.miniUserInfo.uid, pm.postId);
			}
		}
	}
}
