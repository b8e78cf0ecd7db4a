/*
 * Adapter for a row of small circular avatars, one per LikeInfo. Each avatar shows the liker's
 * icon, or a default image when the URL is empty, with the official flag taken from UserInfoModel.
 * Tapping an avatar opens that liker's profile. Views are recycled with a holder and a click
 * listener stored as tags, and the listener is given the current position on each bind.
 */
package com.yy.yyalbum.square;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.yy.yyalbum.R;
import com.yy.yyalbum.gram.LikeInfo;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.util.MyTextUtil;

import java.util.ArrayList;
import java.util.List;

public class SquareLikersAdapter extends BaseAdapter{

	/**
	 * setItems replaces this list as a whole; a null list counts as zero items.
	 */
	private List<LikeInfo> mItems = new ArrayList<LikeInfo>();
	private UserInfoModel mUserInfoModel;
	private Context mContext;
	
	public SquareLikersAdapter(Context c, UserInfoModel userInfoModel){
		mContext = c;
		mUserInfoModel = userInfoModel;
	}
	
	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions outside the list, or a null list, return null rather than throwing.
		return (mItems == null || position < 0 || position >= mItems.size()) ? null : mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	/**
	 * The caller's list is kept as is, not copied, and the view refreshes at once.
	 */
	public void setItems(List<LikeInfo> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CustomOnClickListener listener;
		ViewHolder holder;
		// A new row gets one listener and one holder; the listener is stored under the view's id
		// as key and the holder under the default tag, so recycled rows find both again.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_xxsmall_header, null);
			listener = new CustomOnClickListener();
			holder = new ViewHolder();
			holder.headerView = (CircleImageView) convertView.findViewById(R.id.xxsmalll_header_avator);
			holder.headerView.setOnClickListener(listener);
			convertView.setTag(convertView.getId(), listener);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
			listener = (CustomOnClickListener) convertView.getTag(convertView.getId());
		}
		
		LikeInfo item = (LikeInfo) getItem(position);
		
		// An empty icon URL falls back to the default avatar drawable; both branches pass the
		// official flag for the liker's uid.
		if(MyTextUtil.isEmpty(item.liker.iconUrl)){
        	holder.headerView.setImageResource(R.drawable.album_headicon, mUserInfoModel.isOfficial(mContext, item.liker.uid));
        }else{
            holder.headerView.setImageUrl(item.liker.iconUrl, mUserInfoModel.isOfficial(mContext, item.liker.uid));
        }
		
		// Recycled rows keep their listener, so its position is rewritten on every bind to point
		// at the item now shown.
		listener.setPosition(position);
		
		return convertView;
	}
	
	private class ViewHolder{
		CircleImageView headerView;
	}
	
	private class CustomOnClickListener implements View.OnClickListener{
		private int mPosition;
		
		public void setPosition(int position) {
			mPosition = position;
		}
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.xxsmalll_header_avator){
				// The item is looked up when the tap happens, using the position from the latest
				// bind.
				LikeInfo likeInfo = (LikeInfo) getItem(mPosition);
				UserProfileActivity.startActivity(mContext, likeInfo.liker.uid);
			}
		}
		
	}
}
