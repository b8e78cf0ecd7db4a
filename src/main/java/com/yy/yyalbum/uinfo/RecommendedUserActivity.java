/*
 * Shows a list of users recommended by the server, and tapping a user opens that user's profile.
 * onCreate wires the list view to a UserRelationListViewAdapter and a VLPaging instance, then
 * calls initData. Loading goes through loadingPageDataBackground, which requests the users from
 * UserInfoModel and turns each returned record into an adapter row. The adapter update is posted
 * through VLTaskScheduler. The paging object is then told whether the load succeeded or failed. An
 * EmptyView stands in for the list when the adapter has no rows.
 */
package com.yy.yyalbum.uinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.proto.cmn.PFollowFanInfo;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.ui.UserRelationListViewAdapter;
import com.yy.yyalbum.ui.UserRelationListViewAdapter.UserRelationItem;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.user.proto.PGetRecommendedUserResp;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLPaging;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

import java.util.ArrayList;
import java.util.List;

public class RecommendedUserActivity extends YYAlbumBaseActivity implements AdapterView.OnItemClickListener{
	
	private ListView mListView;

	private UserRelationListViewAdapter mAdapter;

	private UserInfoModel mUserInfoModel;

	private VLPaging mPaging;

	private DefaultRightTopBar mTopbar;
	
	private EmptyView mEmptyView;
	
	public static void startActivity(Context context) {
		Intent intent = new Intent(context, RecommendedUserActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_recommended_user);
		mUserInfoModel = getModel(UserInfoModel.class);

		mListView = (ListView) findViewById(R.id.recommended_user_list);
		mAdapter = new UserRelationListViewAdapter(this, mUserInfoModel);
		
		// VLPaging is built around mListView, so this must follow the findViewById above and
		// precede initData at the end of onCreate.
		initPaging();
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		initEmptyView();
		
		mTopbar = ((DefaultRightTopBar) findViewById(R.id.topbar));
		mTopbar.setTitle(R.string.recommended_user);
		
		mPaging.initData();
	}
	
	private void initPaging(){
		mPaging = new VLPaging(this, mListView) {

			@Override
			public void loadingPageDataBackground(final int page) {
				mUserInfoModel.getRecommendedUsers(0, 20,
						new ResResultListener<PGetRecommendedUserResp>() {

							@Override
							public void onOpSuccess(PGetRecommendedUserResp res) {
								final List<UserRelationItem> items = new ArrayList<UserRelationListViewAdapter.UserRelationItem>();
								// Each PFollowFanInfo becomes one row carrying its relation and
								// the user's mini info; an empty f3users yields no user rows, so
								// page 0 then holds only the header row.
								for(PFollowFanInfo p : res.f3users){
									UserRelationItem item = new UserRelationItem();
									item.relation = p.f2relation;
									item.miniUserInfo = p.f0uinfo.toMiniUserInfo();
									// recommended user row
									item.type = 5;
									items.add(item);
								}

								// The adapter is changed inside a scheduled block rather than
								// directly in this callback; on page 0 a header row is put in
								// front and the whole list replaces the adapter's rows, while any
								// other page appends.
								VLTaskScheduler.instance.schedule(0, 0,
										new VLBlock() {

											@Override
											protected void process(
													boolean canceled) {
												if (page == 0) {
													// header row on the first page
													UserRelationItem item = new UserRelationItem();
													item.type = 3;
													items.add(0, item);
													mAdapter.setItems(items);
												} else {
													mAdapter.addItems(items);
												}
											}
										});
								mPaging.afterLoadingSuccess(items.size());
							}

							@Override
							public void onOpFailed(int reqSeq, int reason) {
								// The numeric failure reason is turned into readable text for a
								// toast before the paging object is told the load failed.
								showToast(
										ResUtil.error2String(getBaseContext(),
												reason));
								mPaging.afterLoadingFailed();
							}

						});
			}
		};
		mPaging.setPagingEnable(false);
	}

	private void initEmptyView(){
		mEmptyView = (EmptyView)findViewById(R.id.empty_view);
		String empty = getString(R.string.no_recommended_user);
		mEmptyView.setMessageText(empty);
		mEmptyView.hideIcon();
		mEmptyView.hideActionText();
		// The ListView shows this view in place of rows whenever its adapter reports no items.
		mListView.setEmptyView(mEmptyView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getAdapter().getItem(position);
		// The header row is built without miniUserInfo, so tapping it only clears isNew, while a
		// user row also opens that user's profile.
		if (obj instanceof UserRelationItem) {
			UserRelationItem userItem = (UserRelationItem) obj;
			userItem.isNew = false;
			if (userItem.miniUserInfo != null) {
				UserProfileActivity.startActivity(this, userItem.miniUserInfo.uid);
			}
		}
	}
}
