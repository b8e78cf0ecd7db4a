/*
 * Hosts the profile screen for one user, whose uid comes from the KEY_OWNER_UID intent extra and
 * falls back to the logged-in user. onCreate sets up the top bar and the share bar and adds a
 * UserProfileFragment only if the fragment manager does not already hold one. It also registers
 * for the new-post-message count message. On the user's own profile the top bar gains a button
 * that opens PostMessageActivity. The top bar badge with the new post message count is refreshed
 * in onResume and whenever that message arrives. onActivityResult forwards album and camera picks
 * to the share bar.
 */
package com.yy.yyalbum.uinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.widget.SquareShareBottomBar;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

public class UserProfileActivity extends YYAlbumBaseActivity {

	private UserProfileFragment mUserProfileFragment;
	
	public static final String KEY_OWNER_UID = "owner_uid";
	
	private DefaultRightTopBar mTopbar;
	
	private TextView mPostMessageNotification;
	
	private GramModel mGramModel;
	
	private int mOwnerUid;
	
	private boolean mIsSelf = false;
	
	private SquareShareBottomBar mSquareShareBarView;
	
	public static void startActivity(Context context, int ownerUid) {
		Intent intent = new Intent(context, UserProfileActivity.class);
		intent.putExtra(KEY_OWNER_UID, ownerUid);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_profile);
		mGramModel = getModel(GramModel.class);

		mTopbar = (DefaultRightTopBar) findViewById(R.id.topbar);
		if (mTopbar != null) {
			mTopbar.setTitle(R.string.title_profile);
			mPostMessageNotification = (TextView) mTopbar
					.findViewById(R.id.tv_notification);
		}
		
		// A missing extra reads as 0 and means the viewer's own profile; the comparison that
		// follows sets mIsSelf both for this fallback and for an explicitly passed own uid.
		mOwnerUid = getIntent().getIntExtra(KEY_OWNER_UID, 0);
		if (mOwnerUid == 0) {
			mOwnerUid = getModel(NetModel.class).sdkUserData().uid;
		}
		if (mOwnerUid == getModel(NetModel.class).sdkUserData().uid) {
			mIsSelf = true;
		}
		mSquareShareBarView = (SquareShareBottomBar) findViewById(R.id.square_share_bar);
		mSquareShareBarView.setActivity(this);
		// Only one's own profile gets the mail button and a visible share bar; on other profiles
		// the share bar stays as the layout sets it.
		if (mIsSelf) {
			mTopbar.setRightBtn(R.drawable.ic_edit_profile_mail,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							PostMessageActivity
									.startActivity(UserProfileActivity.this);
						}
					});
			mSquareShareBarView.setVisibility(View.VISIBLE);
		}
		

		FragmentManager fm = getSupportFragmentManager();
		mUserProfileFragment = (UserProfileFragment) fm
				.findFragmentById(R.id.user_profile_fragment_container);

		// After recreation the fragment manager restores the fragment into its container, so a new
		// one is added only when none is found, which avoids a second copy.
		if (mUserProfileFragment == null) {
			mUserProfileFragment = new UserProfileFragment();
			fm.beginTransaction()
					.add(R.id.user_profile_fragment_container,
							mUserProfileFragment).commit();
			// The fragment receives the raw intent extra, which is 0 when no uid was passed, not
			// the resolved mOwnerUid.
			Bundle args = new Bundle();
			args.putInt(UserProfileActivity.KEY_OWNER_UID,
					getIntent().getIntExtra(UserProfileActivity.KEY_OWNER_UID, 0));
			mUserProfileFragment.setArguments(args);
		}
		
		// new post message notification
		registerMessageIds(YYAlbumConstants.MSG_NEW_POST_MESSAGE_COUNT_CHANGE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initNotificaion();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with registerMessageIds in onCreate, so the destroyed activity stops
		// receiving onMessage calls.
		YYAlbumApplication.instance().getMessageManager().unregisterMessageHandler(this);
	}

	private void initNotificaion() {
		// The count is read from GramModel in one scheduled block, and the text view is changed in
		// a second block posted by updateNotificaionUi.
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
			
			@Override
			protected void process(boolean canceled) {
				final int newPostMessageCount = mGramModel.getNewPostMessagesCount();
				updateNotificaionUi(newPostMessageCount);
			}
		});
	}

	private void updateNotificaionUi(final int newPostMessageCount) {
		VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
			
			@Override
			protected void process(boolean canceled) {
				// Example: a count of 150 shows the gt_99 string, 7 shows "7", and 0 or less hides
				// the badge.
				if (newPostMessageCount > 0) {
					if (newPostMessageCount > 99) {
						mPostMessageNotification.setText(
								getString(R.string.gt_99));
					} else {
						mPostMessageNotification.setText("" + newPostMessageCount);
					}
					mPostMessageNotification.setVisibility(View.VISIBLE);
				} else {
					mPostMessageNotification.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	public void onMessage(int msgId, Object msgParam) {
		switch (msgId) {
		case YYAlbumConstants.MSG_NEW_POST_MESSAGE_COUNT_CHANGE:
			// A count change repeats the same read-and-update path that onResume uses.
			initNotificaion();
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 5532: picked from album, 5533: taken with camera
		if (requestCode == 5532 && resultCode == RESULT_OK)
			mSquareShareBarView.afterSelFromAlbum(intent, this);
		if (requestCode == 5533)
			mSquareShareBarView.afterSelFromCamera(this, resultCode);
	}
	
}
