/*
 * Shows a post's likes and comments as two tabs that swap fragments in one container. The static
 * launchers pack the post id, owner id, starting tab and both counts into Intent extras, and
 * onCreate reads them back, fills the tab labels with the counts and opens the starting tab.
 * setTab builds each fragment once, keeps it in a field and reuses it, then restyles the icons and
 * text so only the active tab shows the selected look. The comments fragment calls back into
 * onCommentSuccess after a successful post, which raises the comments count in the label.
 */
package com.yy.yyalbum.square;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.square.SquareMoreCommentsFragment.OnCommentListener;

public class SquareMoreActivity extends YYAlbumBaseActivity implements
		OnClickListener,OnCommentListener {

	public static final int TAB_LIKES = 0;
	public static final int TAB_COMMENTS = 1;
	public static final String SQUARE_MORE_POST_ID = "SQUARE_MORE_POST_ID";
	public static final String SQUARE_MORE_OWNER_ID = "SQUARE_MORE_OWNER_ID";
	public static final String SQUARE_MORE_TAB = "SQUARE_MORE_TAB";
	public static final String SQUARE_MORE_LIKES_NUM = "SQUARE_MORE_LIKES_NUM";
	public static final String SQUARE_MORE_COMMENTS_NUM = "SQUARE_MORE_COMMENTS_NUM";
	private long mPostId;
	private int mOwnerId;

	private View mLikesTab;
	private View mCommentsTab;

	private ImageView mLikesTabIcon;
	private ImageView mCommentsTabIcon;

	private TextView mLikesTabText;
	private TextView mCommentsTabText;

	private int mCurrentTab = TAB_LIKES;//默认显示赞列表
	
	private SquareMoreLikesFragment mSquareMoreLikesFragment;
	private SquareMoreCommentsFragment mSquareMoreCommentsFragment;
	
	private int mLikesNum;
	private int mCommentsNum;

	/**
	 * Opens on the likes tab, the same as startActivityToLikes.
	 */
	public static void startActivity(Context context, long postId,
			int ownerId, int likesNum, int commentsNum) {
		startActivity(context, TAB_LIKES, postId, ownerId, likesNum, commentsNum);
	}
	
	public static void startActivityToLikes(Context context, long postId,
			int ownerId, int likesNum, int commentsNum) {
		startActivity(context, TAB_LIKES, postId, ownerId, likesNum, commentsNum);
	}
	
	public static void startActivityToComments(Context context, long postId,
			int ownerId, int likesNum, int commentsNum) {
		startActivity(context, TAB_COMMENTS, postId, ownerId, likesNum, commentsNum);
	}
	
	/**
	 * to is TAB_LIKES or TAB_COMMENTS; onCreate reads every extra back under the same key
	 * constants, so a key change here must also be made there.
	 */
	private static void startActivity(Context context,int to, long postId,
			int ownerId, int likesNum, int commentsNum) {
		Intent intent = new Intent(context, SquareMoreActivity.class);
		intent.putExtra(SQUARE_MORE_TAB, to);
		intent.putExtra(SQUARE_MORE_OWNER_ID, ownerId);
		intent.putExtra(SQUARE_MORE_POST_ID, postId);
		intent.putExtra(SQUARE_MORE_LIKES_NUM, likesNum);
		intent.putExtra(SQUARE_MORE_COMMENTS_NUM, commentsNum);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_square_more);
		// A missing extra falls back to 0, and a missing tab falls back to the likes tab.
		mPostId = getIntent().getLongExtra(SQUARE_MORE_POST_ID, 0);
		mOwnerId = getIntent().getIntExtra(SQUARE_MORE_OWNER_ID, 0);
		mCurrentTab = getIntent().getIntExtra(SQUARE_MORE_TAB, TAB_LIKES);
		mLikesNum = getIntent().getIntExtra(SQUARE_MORE_LIKES_NUM, 0);
		mCommentsNum = getIntent().getIntExtra(SQUARE_MORE_COMMENTS_NUM, 0);
		mLikesTab = findViewById(R.id.square_more_likes_tab);
		mCommentsTab = findViewById(R.id.square_more_comments_tab);
		mLikesTabIcon = (ImageView) findViewById(R.id.square_more_likes_tab_icon);
		mCommentsTabIcon = (ImageView) findViewById(R.id.square_more_comments_tab_icon);
		mLikesTabText = (TextView) findViewById(R.id.square_more_likes_tab_text);
		mCommentsTabText = (TextView) findViewById(R.id.square_more_comments_tab_text);
		// Each label string resource is used as a format with the count as its only argument, so
		// 12 likes is filled into the like-times text as 12.
		mLikesTabText.setText(String.format(getString(R.string.square_like_times),mLikesNum));
		mCommentsTabText.setText(String.format(getString(R.string.square_comment_times),mCommentsNum));
		mLikesTab.setOnClickListener(this);
		mCommentsTab.setOnClickListener(this);
		// force must be true because mCurrentTab already holds the requested tab from the intent,
		// and without it setTab would return early and leave the container empty.
		setTab(mCurrentTab, true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.square_more_likes_tab) {
			setTab(TAB_LIKES);
		} else if (v.getId() == R.id.square_more_comments_tab) {
			setTab(TAB_COMMENTS);
		}
	}
	
	/**
	 * Clicks pass force as false, so tapping the tab that is already selected does nothing.
	 */
	private void setTab(int tab){
		setTab(tab, false);
	}

	private void setTab(int tab,boolean force) {
		if (tab == mCurrentTab && !force) {
			return;
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transition = fragmentManager.beginTransaction();
		// A tab value that matches neither case changes nothing, and the transaction begun above
		// is never committed.
		switch (tab) {
		case TAB_LIKES:
			mCurrentTab = TAB_LIKES;
			// The fragment is created on first use only, so its arguments and listener are set
			// once and later tab switches reuse the same instance.
			if (mSquareMoreLikesFragment==null) {
				mSquareMoreLikesFragment = new SquareMoreLikesFragment();
				Bundle bundle = new Bundle();
				bundle.putLong(SQUARE_MORE_POST_ID, mPostId);
				mSquareMoreLikesFragment.setArguments(bundle);
			}
			// replace removes whatever fragment the container holds, and commit schedules the
			// transaction rather than running it at once.
			transition.replace(R.id.square_more_fragment_container, mSquareMoreLikesFragment).commit();
			mCommentsTabIcon.setImageResource(R.drawable.square_comment_normal);
			mCommentsTabText.setTextColor(getResources().getColor(R.color.gray));
			mLikesTabIcon.setImageResource(R.drawable.square_like_selected);
			mLikesTabText.setTextColor(getResources().getColor(R.color.theme_purple));
			break;
		case TAB_COMMENTS:
			mCurrentTab = TAB_COMMENTS;
			if (mSquareMoreCommentsFragment==null) {
				mSquareMoreCommentsFragment = new SquareMoreCommentsFragment();
				Bundle bundle = new Bundle();
				bundle.putLong(SQUARE_MORE_POST_ID, mPostId);
				// The owner id goes under the fragment's own key constant, because that is the key
				// the fragment reads its arguments with.
				bundle.putInt(SquareMoreCommentsFragment.SQUARE_MORE_OWNER_ID, mOwnerId);
				mSquareMoreCommentsFragment.setArguments(bundle);
				// Without this listener the comments label would never change after the user posts
				// a comment.
				mSquareMoreCommentsFragment.setOnCommentListener(this);
			}
			transition.replace(R.id.square_more_fragment_container, mSquareMoreCommentsFragment).commit();
			mCommentsTabIcon.setImageResource(R.drawable.square_comment_selected);
			mCommentsTabText.setTextColor(getResources().getColor(R.color.theme_purple));
			mLikesTabIcon.setImageResource(R.drawable.square_like_normal);
			mLikesTabText.setTextColor(getResources().getColor(R.color.gray));
			break;
		}
	}

	@Override
	public void onCommentSuccess() {
		// The pre-increment stores and shows the new total, so 4 comments becomes 5; the count is
		// only kept here and is not fetched again.
		mCommentsTabText.setText(String.format(getString(R.string.square_comment_times),++mCommentsNum));
	}

}
