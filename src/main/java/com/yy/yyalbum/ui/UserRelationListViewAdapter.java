/*
 * Backs a list of users as rows that show an avatar, a nickname, an optional "new" marker and a
 * relation button, along with two kinds of label rows. Label rows are inflated once, cached in
 * fields and returned for every position of their type. User rows are recycled through a
 * ViewHolder and a per-row click listener. Tapping a relation button sends a follow or unfollow
 * request through UserInfoModel. On success the callback changes the item's relation in place and
 * schedules a refresh.
 */
package com.yy.yyalbum.ui;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.user.MiniUserInfo;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.vl.VLActivity;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.List;

public class UserRelationListViewAdapter extends BaseAdapter {
	public static final int PAGE_SIZE = 50; 
	
	public static final int ITEM_TYPE_KEY = 2001;
	public static final byte ITEM_TYPE_DEFAULT = 0;
	public static final byte ITEM_TYPE_BABY = 1;
	public static final byte ITEM_TYPE_SEARCH_FROM_USERS = 2;
	public static final byte ITEM_TYPE_HOT_SHOT_LABEL = 3;
	public static final byte ITEM_TYPE_CONTACT_LABEL = 4;
	public static final byte ITEM_TYPE_RECOMMENDED = 5;

	private VLActivity mActivity;
	private UserInfoModel mInfoModel;
	private List<UserRelationItem> mItems = null;
	private OnRelationClickListener mOnRelationClickListener;
	
	private View mSearchFromUserLabel;
	
	private View mHotShotLabel;
	private ImageView mFollowAllBtn;
	
	public UserRelationListViewAdapter(VLActivity activity, UserInfoModel infoModel) {
		mActivity = activity;
		mInfoModel = infoModel;
	}
	
	public List<UserRelationItem> getItems() {
		return mItems;
	}
	
	public void setOnRelationClickListener(OnRelationClickListener l) {
		mOnRelationClickListener = l;
	}
	
	@Override
	public boolean isEmpty() {
		// A null list reports not empty. A list holding only one or two hot-shot label rows counts
		// as empty, so the list's empty view can show when no users follow the label.
		if (mItems == null) return false;
		else if (getCount() == 1 && mItems.get(0).type == ITEM_TYPE_HOT_SHOT_LABEL) {
			return true;
		} else if (getCount() == 2 && mItems.get(0).type == ITEM_TYPE_HOT_SHOT_LABEL
					&& mItems.get(1).type == ITEM_TYPE_HOT_SHOT_LABEL) {
			return true;
		}else return getCount() == 0;
	}
	
	@Override
	public int getCount() {
		return mItems == null? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems != null && position >= 0 && position < mItems.size()?
				mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final UserRelationItem item = (UserRelationItem) getItem(position);
		if (item.type == ITEM_TYPE_SEARCH_FROM_USERS) {
			// The label view is inflated once and returned for every search label position, so its
			// divider is hidden only if that first inflation happens at position 0.
			if (mSearchFromUserLabel == null) {
				mSearchFromUserLabel = LayoutInflater.from(mActivity).inflate(
						R.layout.layout_search_from_users, null);
				if (position == 0) mSearchFromUserLabel.findViewById(R.id.search_from_user_divder)
					.setVisibility(View.GONE);
				mSearchFromUserLabel.setTag(R.id.user_relaction_item_type, ITEM_TYPE_SEARCH_FROM_USERS);
			}
			return mSearchFromUserLabel;
		} else if (item.type == ITEM_TYPE_HOT_SHOT_LABEL) {
			// As with the search label, one hot-shot label view is shared for all its positions;
			// its follow-all button is wired only on first inflation.
			if (mHotShotLabel == null) {
				mHotShotLabel = LayoutInflater.from(mActivity).inflate(
						R.layout.layout_user_relation_list_label, null);
				mHotShotLabel.setTag(R.id.user_relaction_item_type, ITEM_TYPE_HOT_SHOT_LABEL);
				mFollowAllBtn = (ImageView) mHotShotLabel.findViewById(R.id.user_relation_list_label_btn);
				mFollowAllBtn.setOnClickListener(mFollowAllListener);
			}
			return mHotShotLabel; 
		} else {
			// A recycled view may be a label or loading-more row, which has no ViewHolder or click
			// listener tags. Such a view is dropped here so a fresh user row is inflated.
			if (convertView != null) {
				Object tag = convertView.getTag(R.id.user_relaction_item_type);
				if (tag instanceof Byte) {
					if ((Byte)tag == ITEM_TYPE_SEARCH_FROM_USERS
							|| (Byte)tag == ITEM_TYPE_HOT_SHOT_LABEL) {
						convertView = null;
					}
				} else {
					tag = convertView.getTag(R.id.loading_more_item_type);
					if (tag instanceof Boolean && (Boolean)tag) {
						convertView = null;
					}
				}
			}
			ViewHolder viewHolder;
			CustomOnClickListener clickListener;
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.layout_user_relation_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.avatorView = (CircleImageView) convertView.findViewById(R.id.user_relation_list_item_avatar);
				viewHolder.nicknameView = (TextView) convertView.findViewById(R.id.user_relation_list_item_nickname);
				viewHolder.relationView = (ImageView) convertView.findViewById(R.id.user_relation_list_item_relation);
				clickListener = new CustomOnClickListener();
				// The click listener is stored under the view's own id as key, separate from the
				// ViewHolder in the default tag, so both survive recycling together.
				convertView.setTag(convertView.getId(), clickListener);
				convertView.setTag(viewHolder);	
			} else {
				clickListener = (CustomOnClickListener) convertView.getTag(convertView.getId());
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (TextUtils.isEmpty(item.miniUserInfo.iconUrl)) {
				viewHolder.avatorView.setImageResource(R.drawable.album_headicon,
						mInfoModel.isOfficial(mActivity, item.miniUserInfo.uid));
			} else {
				viewHolder.avatorView.setImageUrl(item.miniUserInfo.iconUrl,
						mInfoModel.isOfficial(mActivity, item.miniUserInfo.uid));
			}
			viewHolder.nicknameView.setText(item.miniUserInfo.name);
			viewHolder.avatorView.setOnClickListener(clickListener);
			viewHolder.relationView.setOnClickListener(clickListener);
			// The listener belongs to the recycled view, so its position is updated on every bind;
			// a click then reads the item currently shown, not the one bound first.
			clickListener.setPosition(position);
			// The relation button is hidden on the row of the signed-in user, whose uid comes from
			// NetModel's session data.
			if (item.miniUserInfo.uid ==
					mActivity.getModel(NetModel.class).sdkUserData().uid) {
				viewHolder.relationView.setVisibility(View.GONE);
			} else {
				viewHolder.relationView.setVisibility(View.VISIBLE);
				// Baby rows map relation 11, 12 and 13 to their own icons and hide the button for
				// any other value.
				if (item.type == ITEM_TYPE_BABY) {
					if (item.relation == 11) {
						viewHolder.relationView.setImageResource(R.drawable.ic_baby_invite);
					} else if (item.relation == 12) {
						viewHolder.relationView.setImageResource(R.drawable.ic_baby_wait);
					} else if (item.relation == 13) {
						viewHolder.relationView.setImageResource(R.drawable.ic_baby_shared);
					} else {
						viewHolder.relationView.setVisibility(View.GONE);
					}
				} else {
					// 1: 已关注, 3: 互相关注
					if (item.relation == -1) {
						viewHolder.relationView.setVisibility(View.GONE);
					} else if (item.relation == 1) {
						viewHolder.relationView.setImageResource(R.drawable.ic_item_tick);
					} else if (item.relation == 3) {
						viewHolder.relationView.setImageResource(R.drawable.ic_item_follow_each_other);
					} else {
						viewHolder.relationView.setImageResource(R.drawable.ic_item_add);
					}	
				}
			}
			
			// The marker's bounds are set explicitly because setCompoundDrawables draws nothing
			// for a drawable with empty bounds.
			if (item.isNew) {
				Drawable newTips = mActivity.getResources().getDrawable(R.drawable.new_message_notice);
				newTips.setBounds(0, 0, newTips.getMinimumWidth(), newTips.getMinimumHeight());
				viewHolder.nicknameView.setCompoundDrawables(null, null, newTips, null);
			} else {
				viewHolder.nicknameView.setCompoundDrawables(null, null, null, null);
			}
			return convertView;
		}
	}

	public void setItems(List<UserRelationItem> items) {
		mItems = items;
		notifyDataSetChanged();
	}
	
	public void addItems(List<UserRelationItem> items) {
		// Appends in place to the list last passed to setItems, so the caller's list grows too.
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		CircleImageView avatorView;
		TextView nicknameView;
		ImageView relationView;
	}
	
	/**
	 * Each row view owns one instance, shared by its avatar and relation button and told apart by
	 * the clicked view's id.
	 */
	private class CustomOnClickListener implements View.OnClickListener {
		int mPosition;
		
		public void setPosition(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			final UserRelationItem item = (UserRelationItem) getItem(mPosition);
			if (v.getId() == R.id.user_relation_list_item_relation) {
				// Only default and recommended rows toggle follow state here; the external
				// listener is still told about clicks on every row type.
				if (item.type == ITEM_TYPE_DEFAULT || item.type == ITEM_TYPE_RECOMMENDED) {
					doRelation(item);
				}
				
				if (mOnRelationClickListener != null) {
					mOnRelationClickListener.onRelationClick(v, mPosition, item);
				}
			} else if (v.getId() == R.id.user_relation_list_item_avatar) {
				// 跳转个人信息页
				UserProfileActivity.startActivity(mActivity, item.miniUserInfo.uid);
			}
		}
		
	}
	
	// 1: 已关注, 3: 互相关注, 已关注则取消关注, 否则关注
	private void doRelation(final UserRelationItem item) {
		// Relation 1 or 3 sends unfollow, and any other value sends follow. On success 1 becomes 0
		// and 3 becomes 2; follow turns 2 into 3 and anything else into 1. So unfollow then follow
		// on 3 gives 2 then 3 again. Failures only show a toast and leave relation unchanged.
		if (item.relation == 1
				|| item.relation == 3) {
			mInfoModel.unfollow(item.miniUserInfo.uid, new ResultListener() {
				
				@Override
				public void onOpSuccess() {
					if (item.relation == 
							1) {
						item.relation = 
								0;
					} else {
						item.relation = 
								2;
					}
					notifyDataSetChangedOnMainThread();
				}
				
				@Override
				public void onOpFailed(int res) {
					mActivity.showToast(R.string.unfollow_error);
				}
			});
		} else {
			mInfoModel.follow(item.miniUserInfo.uid, new ResultListener() {
				
				@Override
				public void onOpSuccess() {
					if (item.relation ==
							2) {
						item.relation = 
								3;
					} else {
						item.relation = 
								1;
					}
					notifyDataSetChangedOnMainThread();
				}
				
				@Override
				public void onOpFailed(int res) {
					mActivity.showToast(R.string.follow_error);
				}
			});
		}
	}

	/**
	 * Sends one follow request per recommended item whose relation is neither 1 nor 3; each result
	 * updates its own item independently.
	 */
	private View.OnClickListener mFollowAllListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mItems != null) {
				for (UserRelationItem item : mItems) {
					if (item.relation != 1
							&& item.relation != 3
							&& item.type == ITEM_TYPE_RECOMMENDED) {
						doRelation(item);
					}
				}
			}
		}
	};
	
	public static interface OnRelationClickListener {
		public void onRelationClick(View view, int position, UserRelationItem item);
	}
	
	public static class UserRelationItem {
		public MiniUserInfo miniUserInfo;
		public boolean isNew;
		public byte relation;
		public byte type;
	}
	
	public void notifyDataSetChangedOnMainThread() {
		// The follow callbacks refresh through this method, which hands notifyDataSetChanged to
		// the shared VLTaskScheduler as a block instead of calling it from the callback.
		VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
			
			@Override
			protected void process(boolean canceled) {
				notifyDataSetChanged();
			}
		});
	}
}
