/*
 * Shows a horizontally scrolling row of round member avatars and opens a member's profile when one
 * is tapped. setMembers turns the uid lists into MemberInfo entries inside a scheduled block and
 * hands them to setMemberInfoList, which rebuilds the row with one HeadIconView per entry. Each
 * HeadIconView tags its image and badge with its uid and fetches its own avatar URL, first from
 * the friend list and otherwise from UserInfoModel. One internal click listener serves every
 * avatar and the empty strip, telling them apart by the clicked view's tag.
 */
package com.yy.yyalbum.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.im.chat.lib.ContactInfoUtils;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.user.proto.PGetUserInfoResp;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUtils;

import java.util.ArrayList;
import java.util.List;

public class HorizontalMemberView extends HorizontalScrollView {
	
	LinearLayout mField;
	List<MemberInfo> mMembers;
	OnClickListener mOnClickListener;
	/**
	 * Avatar views carry an Integer uid tag, so a tap on one opens that user's profile. The strip
	 * has no such tag, so a tap there is passed to the outside listener with this whole view as
	 * the source.
	 */
	OnClickListener mInternalClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Object obj = v.getTag();
			if (obj instanceof Integer) {
				UserProfileActivity.startActivity(getContext(), ((Integer)obj));
			}
			else if (mOnClickListener != null) {
				mOnClickListener.onClick(HorizontalMemberView.this);
			}
		}
	};

	public HorizontalMemberView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalMemberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalMemberView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_member_list_horizontal, this);
		setHorizontalScrollBarEnabled(false);
		mField = (LinearLayout) findViewById(R.id.member_field);
		// Taps on the strip between avatars reach the internal listener and are forwarded from
		// there.
		mField.setOnClickListener(mInternalClickListener);
	}

	
	/**
	 * 渲染相册成员头像
	 */
	public void setMembers(final List<Integer> uids, final List<Integer> oInvitinguids) {
		// Members are built inside one scheduled block. The row is then rebuilt in a second block
		// scheduled with (0, 0), the same arguments HeadIconView.setImageUrl uses to reach the
		// main thread.
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
			
			@Override
			protected void process(boolean isCanceled) {
				final List<MemberInfo> members = new ArrayList<MemberInfo>();
				for (Integer uid : uids) {
					MemberInfo info = new MemberInfo();
					info.uid = uid.intValue();
					members.add(info);
				}
				
				// Invitees follow the regular members and are flagged inviting = 1 so they show
				// the badge; a null invitee list just adds none.
				if (oInvitinguids != null) {
					for (Integer uid : oInvitinguids) {
						MemberInfo info = new MemberInfo();
						info.uid = uid.intValue();
						info.inviting = 1;
						members.add(info);
					}
				}
				
				VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
					
					@Override
					protected void process(boolean isCanceled) {
						setMemberInfoList(members);
					}
				});
			}
		});
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		mOnClickListener = l;
	}

	public void setMemberInfoList(List<MemberInfo> infos) {
		// Rebuilds the row from scratch, so each call replaces every avatar and restarts every
		// avatar's URL lookup.
		mField.removeAllViews();
		for (MemberInfo info : infos) {
			HeadIconView head = new HeadIconView(getContext());
			head.setClickable(true);
			head.mImage.setOnClickListener(mInternalClickListener);
			head.mIcon.setOnClickListener(mInternalClickListener);
			head.mImage.setBorderColor(0x00000000);
			head.mIcon.setVisibility(info.inviting == 1 ? View.VISIBLE : View.GONE);
			head.setUid(info.uid);
			addImageView(head);
			
			// setMembers never fills avatarUrl, so its entries show the default head icon here
			// until the lookup started by setUid supplies a URL.
			if (TextUtils.isEmpty(info.avatarUrl)) {
				head.mImage.setImageResource(R.drawable.album_headicon);
			}else {
				head.mImage.setImageUrl(info.avatarUrl);
			}
		}
	}
	
	private void addImageView(View v) {
		// Each avatar is a 30dp square with 3dp on each side, so members sit 36dp apart; five
		// members take 180dp of width.
		int size = VLUtils.dip2px(HeadIconSize);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.leftMargin = VLUtils.dip2px(3);
		lp.rightMargin = VLUtils.dip2px(3);
		mField.addView(v, lp);
	}
	
	
	static final int HeadIconSize = 30;
	public static class MemberInfo {
		int uid;
		String avatarUrl;
		int rotate; //图片旋转角度
		
		int inviting; //是否是被邀请好友
	}
	
	static class HeadIconView extends FrameLayout {
		
		CircleImageView mImage;
		ImageView mIcon;
		
		int mUid;
		
		public HeadIconView(Context context) {
			super(context);
			mImage = new CircleImageView(context);
			mIcon = new ImageView(context);
			mIcon.setFocusable(false);
			mIcon.setImageResource(R.drawable.ic_edit_profile_mail);
			
			// The image fills the cell, and the 12x9dp badge sits in the bottom-right corner on top
			// of it.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			addView(mImage, lp);
			lp = new FrameLayout.LayoutParams(VLUtils.dip2px(12), VLUtils.dip2px(9), Gravity.BOTTOM | Gravity.RIGHT);
			// These margins are raw pixels, unlike the dip-based badge size.
			lp.setMargins(2, 2, 2, 2);
			addView(mIcon, lp);
		}
		
		
		public void setUid(final int uid) {
			mUid = uid;
			// Both child views carry the uid because both send clicks to the internal listener,
			// which reads the tag.
			mIcon.setTag(uid);
			mImage.setTag(uid);
			VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
				
				@Override
				protected void process(boolean isCanceled) {
					ContactInfoStruct contactInfoStruct = ContactInfoUtils.getFriendInfo(getContext(), uid);
					// Friends' URLs come from local contact info; anyone else is looked up through
					// UserInfoModel. A failed lookup is only logged and leaves the current image
					// in place.
					if (contactInfoStruct == null) { //可能不是好友
						UserInfoModel model = YYAlbumApplication.instance().getModel(UserInfoModel.class);
						model.getUserInfo(uid, new ResResultListener<PGetUserInfoResp>() {
							
							@Override
							public void onOpSuccess(PGetUserInfoResp res) {
								setImageUrl(res.f1uinfo.f1head_icon_url);
							}
							
							@Override
							public void onOpFailed(int seq, int result) {
								VLDebug.logE("getUserInfo onOpFailed: " + result);
							}
						});
					}
					else {
						setImageUrl(contactInfoStruct.headIconUrl);
					}
				}
			});
		}
		
		
		public void setImageUrl(final String url) {
			// This is reached both from the scheduled block and from the user-info callback, so
			// the image is set directly only on the main thread and otherwise re-posted with (0,
			// 0).
			if (VLUtils.threadInMain()) {
				mImage.setImageUrl(url);
			}
			else {
				VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
					
					@Override
					protected void process(boolean isCanceled) {
						mImage.setImageUrl(url);
					}
				});
			}
		}
	}

}
