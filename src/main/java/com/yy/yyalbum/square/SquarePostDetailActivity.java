/*
 * Hosts SquarePostDetailFragment under a top bar titled with the post-detail string. startActivity
 * packs the owner uid and post id into the intent, and onCreate copies them into the fragment's
 * arguments. When the activity is recreated, the fragment already in the container is reused and
 * no second one is added.
 */
package com.yy.yyalbum.square;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

public class SquarePostDetailActivity extends YYAlbumBaseActivity {
	private DefaultRightTopBar mTopbar;
	public static final String OWNER_UID_KEY = "owner_uid";
	public static final String POST_ID_KEY = "post_id";
	private SquarePostDetailFragment mSquarePostDetailFragment;
	/**
	 * Use this to open the screen; onCreate reads the two extras it puts into the intent.
	 */
	public static void startActivity(Context context, int uid, long postId) {
		Intent intent = new Intent(context, SquarePostDetailActivity.class);
		intent.putExtra(OWNER_UID_KEY, uid);
		intent.putExtra(POST_ID_KEY, postId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_detail);
		
		mTopbar = (DefaultRightTopBar) findViewById(R.id.topbar);
		mTopbar.setTitle(R.string.post_detail);

		FragmentManager fm = getSupportFragmentManager();
		mSquarePostDetailFragment = (SquarePostDetailFragment) fm.findFragmentById(R.id.post_detail_fragment_container);
		// Only creates a fragment when the container is empty, so restored state does not stack a
		// duplicate fragment.
		if (mSquarePostDetailFragment == null) {
			mSquarePostDetailFragment = new SquarePostDetailFragment();
			fm.beginTransaction().add(R.id.post_detail_fragment_container, mSquarePostDetailFragment).commit();
			// commit only schedules the transaction, so these arguments are set before the
			// fragment's onCreate reads them.
			Bundle bundle = new Bundle();
			// Missing extras fall back to 0 for both the uid and the post id.
			bundle.putInt(SquarePostDetailFragment.OWNER_UID_KEY, getIntent().getIntExtra(OWNER_UID_KEY, 0));
			bundle.putLong(SquarePostDetailFragment.POST_ID_KEY, getIntent().getLongExtra(POST_ID_KEY, 0));
			mSquarePostDetailFragment.setArguments(bundle);
		}
	}
}
