/*
 * Supplies comment rows to the comments list and keeps the comment list that the fragment hands
 * it. setItems replaces the list, while addItems, remove and addFirstItem change it in place, and
 * each of them calls notifyDataSetChanged. getView reuses row views through a ViewHolder, then
 * fills in the avatar, nickname, text, relative time and optional reply-to name. Each row has one
 * click listener whose position is refreshed on every bind, so tapping a name opens that user's
 * profile.
 */
package com.yy.yyalbum.square;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.gram.CommentInfo;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.user.UserInfoModel;

import java.util.Date;
import java.util.List;

public class SquareMoreCommentsAdapter extends BaseAdapter {

	private SquareMoreCommentsFragment mFragment;
	/**
	 * Stays null until the first setItems call.
	 */
	private List<CommentInfo> mItems = null;
	private UserInfoModel mUserInfoModel;

	public SquareMoreCommentsAdapter(SquareMoreCommentsFragment fragment,UserInfoModel userInfoModel) {
		mFragment = fragment;
		mUserInfoModel = userInfoModel;
	}
	
	@Override
	public boolean isEmpty(){
		// Returns false while the list is null, so the ListView's empty view stays hidden until
		// the first page has loaded and turned out to be empty.
		return mItems != null && getCount() == 0;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null list or an out-of-range position instead of throwing.
		return (mItems==null || position < 0 || position >= mItems.size()) ? null : mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers cannot rely on item ids.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

        if (convertView == null)
        {
            // Inflated with a null parent, so the root layout's layout_* attributes are not
            // applied against the list.
            convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.item_square_more_comment, null);
            holder = new ViewHolder();
            // One listener per row view, shared by both name views; it stores a position because
            // recycled rows show different items over time.
            CustomOnClickListener l = new CustomOnClickListener();
            holder.headView = (CircleImageView) convertView.findViewById(R.id.square_more_comment_head);
            holder.nicknameView = (TextView) convertView.findViewById(R.id.square_more_comment_nickname);
            holder.contentView = (TextView) convertView.findViewById(R.id.square_more_comment_content);
            holder.timeView = (TextView) convertView.findViewById(R.id.square_more_comment_time);
            holder.replyToNicknameView = (TextView) convertView.findViewById(R.id.square_more_comment_reply_to_nickname);
            holder.replyView = (TextView) convertView.findViewById(R.id.square_more_comment_reply);
            holder.customOnClickListener = l;
            holder.nicknameView.setOnClickListener(holder.customOnClickListener);
            holder.replyToNicknameView.setOnClickListener(holder.customOnClickListener);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        CommentInfo item = (CommentInfo) getItem(position);
        // If commenter is null the default head icon is shown and the row is not marked official.
        if (item.commenter==null || TextUtils.isEmpty(item.commenter.iconUrl)) {
			holder.headView.setImageResource(R.drawable.album_headicon,item.commenter != null && mUserInfoModel.isOfficial(mFragment.getActivity(), item.commenter.uid));
        }else{
        	holder.headView.setImageUrl(item.commenter.iconUrl,mUserInfoModel.isOfficial(mFragment.getActivity(), item.commenter.uid));
        }
        holder.nicknameView.setText(item.commenter == null ? "" : item.commenter.name);
        holder.contentView.setText(item.content);
        // timestamp is in seconds and Date needs milliseconds, so 60 becomes 60000; the long
        // literal keeps the multiplication in long arithmetic.
        Date time = new Date(item.timestamp*1000L);
        holder.timeView.setText(SquareUtils.timeago(time));
        // Both reply views are set explicitly on every bind because a recycled row may still carry
        // the visibility from an earlier item.
        if (SquareUtils.isEmptyUser(item.replyToUser)) {
        	holder.replyToNicknameView.setVisibility(View.GONE);
        	holder.replyView.setVisibility(View.GONE);
		} else {
			holder.replyToNicknameView.setText(item.replyToUser.name);
			holder.replyToNicknameView.setVisibility(View.VISIBLE);
        	holder.replyView.setVisibility(View.VISIBLE);
		}
        // Points the recycled row's listener at the item now shown in it.
        holder.customOnClickListener.setPosition(position);

        return convertView;
	}
	
	private class CustomOnClickListener implements OnClickListener
    {

        private int mPosition;

        public void setPosition(int position)
        {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
        	// Uses the position from the row's latest bind to find which comment was tapped.
        	CommentInfo item = (CommentInfo) getItem(mPosition);
        	if (v.getId()==R.id.square_more_comment_nickname) {
        		UserProfileActivity.startActivity(mFragment.getActivity(), item.commenter.uid);
			}else if(v.getId()==R.id.square_more_comment_reply_to_nickname){
				// The reply-to name is hidden when there is no reply target, but it is still
				// checked here before opening a profile.
				if (!SquareUtils.isEmptyUser(item.replyToUser)) {
					UserProfileActivity.startActivity(mFragment.getActivity(), item.replyToUser.uid);
				}
			}
        }
    }
	
	private static class ViewHolder {
		CircleImageView headView;
		TextView nicknameView;
		TextView timeView;
		TextView contentView;
		TextView replyView;
		TextView replyToNicknameView;
		CustomOnClickListener customOnClickListener;
	}
	
	public void setItems(List<CommentInfo> items){
		mItems = items;
		notifyDataSetChanged();
	}

	/**
	 * Appends to the existing list, so setItems must have been called first.
	 */
	public void addItems(List<CommentInfo> items) {
		mItems.addAll(items);
		notifyDataSetChanged();
	}
	
	/**
	 * Removes by list equality, which the fragment uses to take out the same object it inserted.
	 */
	public void remove(CommentInfo item){
		mItems.remove(item);
		notifyDataSetChanged();
	}
	
	/**
	 * Inserts at index 0 so a comment the user has just posted shows at the top.
	 */
	public void addFirstItem(CommentInfo item){
		mItems.add(0, item);
		notifyDataSetChanged();
	}
}
