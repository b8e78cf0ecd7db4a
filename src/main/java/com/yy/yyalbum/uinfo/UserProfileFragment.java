/*
 * Shows one user's profile: a header with avatar, name, intro, link and post, fan and follow
 * counts, and below it that user's posts, shown either as a photo grid or as a feed list. onCreate
 * decides whose profile it is and whether it is the signed-in user's own. onCreateView then builds
 * the header, attaches the adapters and starts paging. Each page of posts goes into the PostDS
 * from ds(), whose change callbacks rebuild both the grid and list adapters, so only the active
 * tab's adapter is on screen while both stay filled. Profile and relation replies, plus the
 * own-profile new-fans count, update the header through blocks scheduled on VLTaskScheduler.
 */
package com.yy.yyalbum.uinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.galary.BatchPhotoExtraDataProvider;
import com.yy.yyalbum.galary.PhotoGalaryActivity;
import com.yy.yyalbum.galary.PhotoGalaryExtraData;
import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.im.chat.ChatSessionActivity;
import com.yy.yyalbum.im.chat.lib.ContactInfoUtils;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photolist.PhotoDataWrap;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoItemView;
import com.yy.yyalbum.photolist.PhotoListAdapter;
import com.yy.yyalbum.proto.cmn.PPostInfo;
import com.yy.yyalbum.proto.cmn.PUserInfo;
import com.yy.yyalbum.proto.cmn.PUserProfile;
import com.yy.yyalbum.square.SquareAdapter;
import com.yy.yyalbum.square.SquareListBaseFragment;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.user.proto.PFollowUserNotify;
import com.yy.yyalbum.user.proto.PGetNewFansCountResp;
import com.yy.yyalbum.user.proto.PGetPostsByUserResp;
import com.yy.yyalbum.user.proto.PGetUserProfileResp;
import com.yy.yyalbum.util.MyTextUtil;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLPaging;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserProfileFragment extends SquareListBaseFragment implements
		BatchPhotoExtraDataProvider, PostDS.OnPostsChangeListener {
	/**
	 * Argument key for the profile owner's uid; a missing or 0 value means the signed-in user.
	 */
	public static final String KEY_OWNER_UID = "owner_uid";

	private int mOwnerUid;
	/**
	 * Last relation value received for the owner; the follow button and mFollowListener read it
	 * and move it between 0, 1, 2 and 3.
	 */
	private byte mRelation;

	private LinearLayout mHeader;
	private UserInfoModel mUserInfoModel;

	/**
	 * Starts as TAB_GRID, so onCreateView must force setTab or no adapter would be attached.
	 */
	private int mCurrentTab = TAB_GRID;
	private PostDS mDS;
	private PhotoListAdapter mGridAdapter;
	private SquareAdapter mListAdapter;

	private static final int TAB_GRID = 0;
	private static final int TAB_LIST = 1;

	private View mLlPosts;
	private View mLlFans;
	private View mLlFollows;
	private View mFollowBtn;
	private ImageView mFollowBtnImage;
	private TextView mFollowBtnText;
	private View mChatBtn;
	private View mFollowChatBtns;

	private CircleImageView mAvatarView;
	private TextView mTvName;
	private TextView mTvOrg;
	private TextView mTvLink;
	private TextView mTvPostCount;
	private TextView mTvFansCount;
	private TextView mTvFollowCount;
	private ImageView mNewFansNotification;
	private ImageButton mSquareGridBtn;
	private ImageButton mSquareListBtn;

	private Button mEditBtn;
	private ContactInfoStruct mContactInfoStruct;

	private static final int REQ_EIDT_PROFILE = 1001;

	/**
	 * Fan count from the last profile reply; new-fan notifications add to it for display without
	 * changing it.
	 */
	private int mFansCount;
	/**
	 * Sender uids whose follow notification already updated the fan-count text, so a repeat from
	 * the same uid is not applied again.
	 */
	private Set<Integer> mNewFansUids = new HashSet<Integer>();
	private boolean mIsSelf = false;

	/**
	 * Created on first use, because the photo click listener and getBatchPhotoExtraDatas can call
	 * it as well as onCreateView.
	 */
	public PostDS ds() {
		if (mDS == null) {
			mDS = new PostDS();
		}
		return mDS;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOwnerUid = getArguments().getInt(KEY_OWNER_UID);
		if (0 == mOwnerUid) {
			// A 0 uid in the arguments is replaced by the signed-in user's uid, so the self check
			// below then always succeeds.
			mOwnerUid = getModel(NetModel.class).sdkUserData().uid;
		}

		if (mOwnerUid == getModel(NetModel.class).sdkUserData().uid) {
			mIsSelf = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		mUserInfoModel = getModel(UserInfoModel.class);

		// The header views must exist before loadUIData and the click-listener setup below, which
		// both use them.
		initHeader(inflater);
		mListView.addHeaderView(mHeader);
		// Pulling in the up direction is turned off; more pages come from mPaging instead.
		mListViewPullToRefreshContainer.disableUp();

		mGridAdapter = new PhotoListAdapter();
		mGridAdapter.setOnPhotoItemClickListener(mOnPhotoItemClickListener);
		// The list tab reuses the base class's feed adapter, so list-mode deletes and clicks keep
		// the base behaviour.
		mListAdapter = mAdapter;

		// Forced because mCurrentTab already equals TAB_GRID and an unforced call would attach
		// nothing.
		setTab(mCurrentTab, true);

		loadUIData();

		// From here on, every PostDS change is pushed into both adapters through the onPosts
		// callbacks.
		ds().addListener(this);

		mLlPosts.setOnClickListener(this);
		mLlFans.setOnClickListener(this);
		mLlFollows.setOnClickListener(this);
		mEditBtn.setOnClickListener(this);
		mChatBtn.setOnClickListener(this);
		mFollowBtn.setOnClickListener(this);
		mSquareGridBtn.setOnClickListener(this);
		mSquareListBtn.setOnClickListener(this);

		// Loads page 0, whose reply replaces the posts in ds() and may add an empty view.
		mPaging.initData();

		// Puts this fragment on the message manager's list; onDestroy removes it again.
		registerMessageIds(YYAlbumConstants.MSG_NEW_FANS_COUNT_CHANGE);

		return v;
	}

	private void showDivider() {
		// The list tab separates feed items with an 8dp light-gray gap, and the grid tab uses no
		// gap.
		mListView.setDivider(getResources().getDrawable(R.color.light_gray));
		mListView.setDividerHeight(VLUtils.dip2px(8));
	}

	private void hideDivider() {
		mListView
				.setDivider(getResources().getDrawable(R.color.transparent));
		mListView.setDividerHeight(VLUtils.dip2px(0));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The own profile is fetched again on every resume so the header catches up after edits,
		// while another user's profile is fetched once in loadUIData.
		if (mIsSelf) {
			mUserInfoModel.getUserProfile(mOwnerUid,
					mGetUserProfileListener);
		}
		// Null notify means only the new-fans dot is refreshed; the fan-count text stays as it is.
		initNotificaion(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		YYAlbumApplication.instance().getMessageManager()
				.unregisterMessageHandler(this);
	}

	@Override
	protected void initEmptyView() {
		// empty view will be add to mHeader
	}

	/**
	 * Inflated without a parent because the header is given to the list by addHeaderView;
	 * setEmptyView also adds views to it later.
	 */
	private void initHeader(LayoutInflater inflater) {
		mHeader = (LinearLayout) inflater.inflate(
				R.layout.layout_userprofile_headview, null);

		mAvatarView = (CircleImageView) mHeader.findViewById(R.id.user_avatar);

		mTvPostCount = (TextView) mHeader.findViewById(R.id.tv_post_count);
		mLlPosts = mHeader.findViewById(R.id.ll_posts);

		mTvFansCount = (TextView) mHeader.findViewById(R.id.tv_fans_count);
		mLlFans = mHeader.findViewById(R.id.ll_fans);

		mTvFollowCount = (TextView) mHeader.findViewById(R.id.tv_follow_count);
		mLlFollows = mHeader.findViewById(R.id.ll_follows);

		mTvName = (TextView) mHeader.findViewById(R.id.tv_user_name);
		mTvOrg = (TextView) mHeader.findViewById(R.id.tv_org);
		mTvLink = (TextView) mHeader.findViewById(R.id.tv_link);

		mEditBtn = (Button) mHeader.findViewById(R.id.btn_edit_user_profile);

		mFollowChatBtns = mHeader.findViewById(R.id.btns_follow_chat);
		mFollowBtn = mHeader.findViewById(R.id.btn_follow);
		mFollowBtnImage = (ImageView) mHeader
				.findViewById(R.id.btn_follow_image);
		mFollowBtnText = (TextView) mHeader.findViewById(R.id.btn_follow_text);

		mChatBtn = mHeader.findViewById(R.id.btn_chat);

		mNewFansNotification = (ImageView) mHeader
				.findViewById(R.id.new_fans_notification);

		mSquareGridBtn = (ImageButton) mHeader.findViewById(R.id.btn_share_grid);
		mSquareListBtn = (ImageButton) mHeader.findViewById(R.id.btn_share_list);
	}

	private void loadUIData() {
		// For the own profile the locally cached user info fills the header straight away, before
		// the network profile (which also has the counts) arrives from onResume.
		if (mIsSelf) {
			setUIData(getModel(UserInfoModel.class).myUserInfo());
			mFollowChatBtns.setVisibility(View.GONE);
			mEditBtn.setVisibility(View.VISIBLE);
		} else {
			mFollowChatBtns.setVisibility(View.VISIBLE);
			mEditBtn.setVisibility(View.GONE);
		}

		if (!mIsSelf) {
			mUserInfoModel.getUserProfile(mOwnerUid,
					mGetUserProfileListener);
		}
	}

	/**
	 * Rebinds the list to the tab's adapter and divider style; calls for the current tab do
	 * nothing unless force is set.
	 */
	private void setTab(int tab, boolean force) {
		if (tab != mCurrentTab || force ) {
			mCurrentTab = tab;
			if (tab == TAB_GRID) {
				mListView.setAdapter(mGridAdapter);
				hideDivider();
				mGridAdapter.notifyDataSetChanged();
			} else if (tab == TAB_LIST) {
				mListView.setAdapter(mListAdapter);
				showDivider();
				mListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Official status decides the avatar style for both a remote icon and the default drawable;
	 * intro and link rows are hidden when empty.
	 */
	private void setUIData(PUserInfo userinfo) {
		if (!TextUtils.isEmpty(userinfo.f1head_icon_url)) {
			mAvatarView.setImageUrl(userinfo.f1head_icon_url,
					mUserInfoModel.isOfficial(getActivity(), userinfo.f0uid));
		} else {
			mAvatarView.setImageResource(R.drawable.album_headicon,
					mUserInfoModel.isOfficial(getActivity(), userinfo.f0uid));
		}

		mTvName.setText(userinfo.f2name);
		if (!MyTextUtil.isEmpty(userinfo.f9brief_intro)) {
			mTvOrg.setText(userinfo.f9brief_intro);
			mTvOrg.setVisibility(View.VISIBLE);
		} else {
			mTvOrg.setVisibility(View.GONE);
		}
		if (!MyTextUtil.isEmpty(userinfo.f6link)) {
			mTvLink.setText(userinfo.f6link);
			mTvLink.setVisibility(View.VISIBLE);
		} else {
			mTvLink.setVisibility(View.GONE);
		}
	}

	/**
	 * Counts come only from the full profile, so the cached PUserInfo path leaves them unset until
	 * the network reply arrives.
	 */
	private void setUIData(PUserProfile profile) {
		VLDebug.Assert(profile != null);
		setUIData(profile.f0uinfo);
		mTvPostCount.setText(String.valueOf(profile.f1post_count));
		mTvFansCount.setText(String.valueOf(profile.f3fans_count));
		mFansCount = profile.f3fans_count;
		mTvFollowCount.setText(String.valueOf(profile.f2follow_count));
	}

	/**
	 * Relation 3 is shown with the mutual image and text, 1 with followed, and any other value
	 * with follow.
	 */
	private void setRelationUiData(byte r) {
		if (r == 3) {
			mFollowBtnImage.setImageResource(R.drawable.relation_mutual);
			mFollowBtnText.setText(R.string.mutual);
		} else if (r == 1) {
			mFollowBtnImage.setImageResource(R.drawable.relation_followed);
			mFollowBtnText.setText(R.string.followed);
		} else {
			mFollowBtnImage.setImageResource(R.drawable.relation_not_follow);
			mFollowBtnText.setText(R.string.follow);
		}
		mFollowBtn.setOnClickListener(this);
	}

	@Override
	protected void initPaging() {
		// Pages hold 20 posts each: page 2 asks for offset 40 and count 20.
		mPaging = new VLPaging(getActivity(), mListView) {
			@Override
			public void loadingPageDataBackground(final int page) {
				mUserInfoModel.getUserPosts(
						mOwnerUid,
						page * 20,
						20,
						new ResResultListener<PGetPostsByUserResp>() {
							@Override
							public void onOpSuccess(PGetPostsByUserResp res) {
								// Replies that arrive after the fragment has left its activity are
								// dropped without touching ds() or the views.
								final Activity UIcontext = getActivity();
								if (UIcontext != null) {
									if (page == 0) {
										// Page 0 replaces the whole post list, so a reload drops
										// stale posts; later pages append.
										ds().setPosts(res.f4posts);
									} else {
										ds().addPosts(res.f4posts);
									}
									final int size = res.f4posts.size();
									afterLoadingSuccess(size);
									if (page == 0) {
										// An empty first page shows a message inside the header,
										// with different text for one's own profile and for
										// someone else's.
										if (res.f4posts.size() == 0) {
											String emptyString = getString(R.string.empty_uinfo_square_other);
											if (mIsSelf) {
												emptyString = getString(R.string.empty_uinfo_square_self);
											}
											setEmptyView(UIcontext, emptyString);
										}
									}
								}
							}

							@Override
							public void onOpFailed(int reqSeq, int reason) {
								Activity UIcontext = getActivity();
								if (UIcontext != null) {
									// A failed first page shows the error as the empty view; a
									// failed later page shows a toast, except for reasons 11 and
									// 2, which stay silent.
									if (page == 0) {
										setEmptyView(UIcontext,
												ResUtil.error2String(UIcontext, reason));
									} else {
										if (11 != reason
												&& 2 != reason) {
											showToast(ResUtil.error2String(UIcontext,
													reason));
										}
									}
									afterLoadingFailed();
								}
							}
						});
			}
		};
	}

	/**
	 * Builds the empty view in a scheduled block and appends it to the header, so it scrolls with
	 * the header instead of replacing the list.
	 */
	private void setEmptyView(final Activity act, final String emptyString) {
		VLTaskScheduler.instance.schedule(0, 0,
				new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						EmptyView emptyView = new EmptyView(act);
						emptyView.hideIcon();
						emptyView.hideActionText();
						emptyView.setMessageText(emptyString);
						mHeader.addView(emptyView);
						// let the empty view fill the list area below the header
						LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) emptyView
								.getLayoutParams();
						// Fills the space left under the header: a 1200px list with a 500px header
						// gives a 700px empty view.
						linearParams.height = mListView.getMeasuredHeight()
								- mHeader.getMeasuredHeight();
						emptyView.setLayoutParams(linearParams);
					}
				});
	}

	@Override
	protected void afterDelete(int position) {
		// Removing from ds() fires onPostsDel, which rebuilds both adapters from the remaining
		// posts.
		ds().removePost(position);
	}

	@Override
	protected boolean isRecommendedTab() {
		return false;
	}

	/**
	 * A full reset rebuilds the grid and replaces every list item with PostInfo converted from
	 * each PPostInfo.
	 */
	@Override
	public void onPostsChange(PostDS ds) {
		notifyGridAdapterChange(ds);
		ArrayList<PostInfo> items = new ArrayList<PostInfo>();
		for (PPostInfo p : ds.posts()) {
			items.add(p.toPostInfo());
		}
		mListAdapter.setItems(items);
	}

	@Override
	public void onPostsAdd(PostDS ds, List<PPostInfo> posts) {
		notifyGridAdapterChange(ds);
		ArrayList<PostInfo> items = new ArrayList<PostInfo>();
		for (PPostInfo p : posts) {
			items.add(p.toPostInfo());
		}
		mListAdapter.addItems(items);
	}

	@Override
	public void onPostsDel(PostDS ds, int position) {
		notifyGridAdapterChange(ds);
		ArrayList<PostInfo> items = new ArrayList<PostInfo>();
		for (PPostInfo p : ds.posts()) {
			items.add(p.toPostInfo());
		}
		mListAdapter.setItems(items);
	}

	private void notifyGridAdapterChange(PostDS ds) {
		ArrayList<PhotoDataWrap> listItems = new ArrayList<PhotoDataWrap>();
		// PostDS fills the given list with grid rows, which then replace the grid adapter's
		// contents.
		ds.gridItems(listItems);
		mGridAdapter.setListItems(listItems);
	}

	private PhotoItemView.OnPhotoItemClickListener mOnPhotoItemClickListener = new PhotoItemView.OnPhotoItemClickListener() {
		@Override
		public void onPhotoItemClicked(PhotoItemView item, View v,
				PhotoItem photo) {
			// Opens the gallery at the clicked photo's md5, with ds() as the photo source and this
			// fragment supplying the per-photo extra data.
			PhotoGalaryActivity.startActivity(getActivity(),
					photo.photoMd5(),
					6, ds(),
					UserProfileFragment.this);
		}
	};

	@Override
	public ArrayList<PhotoGalaryExtraData> getBatchPhotoExtraDatas() {
		return ds().getPhotoGalaryExtraDatas();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mEditBtn) {
			Intent intent = new Intent(getActivity(), EditProfileActivity.class);
			startActivityForResult(intent, REQ_EIDT_PROFILE);
		} else if (v == mLlPosts) {
			// do nothing
		} else if (v == mLlFans) {
			FollowFansActivity.startActivity(getActivity(), mOwnerUid, 0);
		} else if (v == mLlFollows) {
			FollowFansActivity.startActivity(getActivity(), mOwnerUid, 1);
		} else if (v == mFollowBtn) {
			// Relations 1 and 3 trigger unfollow and relations 0 and 2 trigger follow;
			// mFollowListener moves mRelation to its new value when the request succeeds.
			if (mRelation != 0
					&& mRelation != 2) {
				showProgressDialog(null, getString(R.string.unfollowing),
						false);
				mUserInfoModel.unfollow(mOwnerUid, mFollowListener);
			} else {
				showProgressDialog(null, getString(R.string.following), false);
				mUserInfoModel.follow(mOwnerUid, mFollowListener);
			}
		} else if (v == mSquareGridBtn) {
			// Tab buttons act only when switching; they swap the pressed and normal icons and then
			// call setTab without force.
			if (mCurrentTab != TAB_GRID) {
				mSquareGridBtn
						.setImageResource(R.drawable.btn_share_grid_pressed);
				mSquareListBtn.setImageResource(R.drawable.btn_share_list_normal);
				setTab(TAB_GRID, false);
			}
		} else if (v == mSquareListBtn) {
			if (mCurrentTab != TAB_LIST) {
				mSquareGridBtn
						.setImageResource(R.drawable.btn_share_grid_normal);
				mSquareListBtn
						.setImageResource(R.drawable.btn_share_list_pressed);
				setTab(TAB_LIST, false);
			}
		} else if (v == mChatBtn) {
			// Chat only opens after a profile reply has built mContactInfoStruct.
			if (mContactInfoStruct != null) {
				ChatSessionActivity.startActivity(getActivity(),
						mContactInfoStruct);
			}
		}
	}

	/**
	 * Only the own profile shows the new-fans indicator; the local count is read in one scheduled
	 * block and applied to the views in another.
	 */
	private void initNotificaion(final PFollowUserNotify notify) {
		if (mIsSelf) {
			VLTaskScheduler.instance.schedule(
					0,
					2,
					new VLBlock() {
						@Override
						protected void process(boolean canceled) {
							final Activity act = getActivity();
							if (act != null) {
								int newFansCount = mUserInfoModel
										.getNewFansCountLocal(act);
								updateNotificaionUi(newFansCount, notify);
							}

						}
					});
		}
	}

	private void updateNotificaionUi(final int newFansCount,
			final PFollowUserNotify notify) {
		VLTaskScheduler.instance.schedule(0, 0,
				new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						// Example: stored fans 10 and local new count 2 show 12, the first time a
						// notification from that sender uid arrives.
						if (newFansCount > 0) {
							mNewFansNotification.setVisibility(View.VISIBLE);
							if (notify != null) {
								if (!mNewFansUids.contains(notify.f0uid_from)) {
									mTvFansCount.setText(String
											.valueOf(mFansCount + newFansCount));
									mNewFansUids.add(notify.f0uid_from);
								}
							}
						} else {
							mNewFansNotification.setVisibility(View.GONE);
						}
					}
				});
	}

	private ResResultListener<PGetNewFansCountResp> mGetNewFansCountListener = new ResResultListener<PGetNewFansCountResp>() {
		@Override
		public void onOpSuccess(final PGetNewFansCountResp res) {
			final Activity act = getActivity();
			if (act != null) {
				// Shows or hides the dot from the server count and stores that count locally, so
				// initNotificaion reads it on later resumes and messages.
				if (res.f1count > 0) {
					mNewFansNotification.setVisibility(View.VISIBLE);
				} else {
					mNewFansNotification.setVisibility(View.GONE);
				}
				mUserInfoModel.updateNewFansCountLocal(act, res.f1count);
			}

		}

		@Override
		public void onOpFailed(int reqSeq, int reason) {
			// Reason 1 shows a fixed fans-count message, reasons 11 and 2 show nothing, and any
			// other reason shows its mapped error text.
			if (reason == 1) {
				showToast(R.string.fans_count_load_failed);
			} else if (reason != 11
					&& reason != 2) {
				showToast(ResUtil.error2String(getActivity(), reason));
			}
		}
	};

	private ResResultListener<PGetUserProfileResp> mGetUserProfileListener = new ResResultListener<PGetUserProfileResp>() {
		@Override
		public void onOpSuccess(final PGetUserProfileResp res) {
			// The header, relation and contact record are updated in a scheduled block, while the
			// new-fans request below is sent at once from the callback.
			VLTaskScheduler.instance.schedule(0, 0,
					new VLBlock() {
						@Override
						protected void process(boolean canceled) {
							setUIData(res.f2profile);
							mRelation = res.f3relation;
							// The relation button is updated only when the reply's uid differs
							// from the owner's uid; mRelation is stored either way.
							if (res.f0uid != res.f1owner_uid) {
								setRelationUiData(res.f3relation);
							}
							// The profile is also saved as a chat contact, which lets the chat
							// button open a session with this user.
							mContactInfoStruct = new ContactInfoStruct(
									res.f2profile.f0uinfo);
							ContactInfoUtils
									.addOrUpdateUserInfos(
											getActivity(),
											new ContactInfoStruct[] { mContactInfoStruct });
						}
					});
			if (mIsSelf) {
				mUserInfoModel.getNewFansCount(mGetNewFansCountListener);
			}
		}

		@Override
		public void onOpFailed(int reqSeq, int reason) {
			if (reason == 1) {
				showToast(R.string.profile_load_failed);
			} else if (reason != 11
					&& reason != 2) {
				showToast(ResUtil.error2String(getActivity(), reason));
			}
		}
	};

	private ResultListener mFollowListener = new ResultListener() {

		@Override
		public void onOpSuccess() {
			VLTaskScheduler.instance.schedule(0,
					0, new VLBlock() {
						@Override
						protected void process(boolean canceled) {
							hideProgressDialog();
							// Success flips the follow state: 2 becomes 3, 1 becomes 0, 3 becomes
							// 2 and 0 (or any other value) becomes 1, each with matching text and
							// image.
							if (mRelation == 2) {
								mFollowBtnText.setText(R.string.mutual);
								mFollowBtnImage
										.setImageResource(R.drawable.relation_mutual);
								mRelation = 3;
							} else if (mRelation == 1) {
								mFollowBtnText.setText(R.string.follow);
								mFollowBtnImage
										.setImageResource(R.drawable.relation_not_follow);
								mRelation = 0;
							} else if (mRelation == 3) {
								mFollowBtnText.setText(R.string.follow);
								mFollowBtnImage
										.setImageResource(R.drawable.relation_not_follow);
								mRelation = 2;
							} else {
								mFollowBtnText.setText(R.string.followed);
								mFollowBtnImage
										.setImageResource(R.drawable.relation_followed);
								mRelation = 1;
							}
						}
					});
		}

		@Override
		public void onOpFailed(int reason) {
			hideProgressDialog();
			showToast(ResUtil.error2String(getActivity(), reason));
		}

	};

	@Override
	public void onMessage(int msgId, Object msgParam) {
		PFollowUserNotify notify = null;
		// Messages whose parameter is not a PFollowUserNotify still refresh the dot, but with a
		// null notify, so the count text is left as it is.
		if (msgParam != null && msgParam instanceof PFollowUserNotify) {
			notify = (PFollowUserNotify) msgParam;
		}
		if (msgId == YYAlbumConstants.MSG_NEW_FANS_COUNT_CHANGE) {
			initNotificaion(notify);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A saved profile edit reloads the header: the cached info for one's own profile, or a
		// fresh request otherwise.
		if (requestCode == REQ_EIDT_PROFILE && resultCode == Activity.RESULT_OK) {
			loadUIData();
		} else if (requestCode == REQ_EIDT_PROFILE
				&& resultCode == Activity.RESULT_OK) {
			mPaging.initData();
		}
	}

}
