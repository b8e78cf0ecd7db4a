/*
 * Fills the main screen's top bar and keeps its two counters current. The owner sets the avatar,
 * name, center title or icon, and one click listener for the bar's buttons. initNotificaion sums
 * new post messages and new fans in one scheduled block and shows the sum from a second. The bar
 * also serves as LoaderCallbacks for a cursor over unread chat messages, and its row count becomes
 * the chat badge. Both badges go through showCount.
 */
package com.yy.yyalbum.widget.topbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.im.db.provider.HistoryProvider;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.setting.SettingActivity;
import com.yy.yyalbum.setting.StorageInfoActivity;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;

/**
 * Main screen top bar: own avatar and name with a badge for new post messages and fans, the page
 * title (or the page icon while the tab bar is hidden), and the chat and menu buttons. As loader
 * callbacks it keeps the unread chat count on the chat button.
 */
public class AlbumMainViewTopBar extends FrameLayout implements LoaderManager.LoaderCallbacks<Cursor> {

	private CircleImageView mUserImage;
	private TextView mUserName;
	private TextView mNotification;
	private ImageView mCenterImage;
	private TextView mCenterText;
	private TextView mUnread;
	private String mUserImageUrl;

	public AlbumMainViewTopBar(Context context) {
		super(context);
		init(context);
	}

	public AlbumMainViewTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AlbumMainViewTopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.topbar_album_main, this);
		mUserImage = (CircleImageView) findViewById(R.id.user_image);
		mUserName = (TextView) findViewById(R.id.user_name);
		mNotification = (TextView) findViewById(R.id.tv_num_of_notification);
		mCenterImage = (ImageView) findViewById(R.id.album_topbar_center_image);
		mCenterText = (TextView) findViewById(R.id.album_topbar_center_text);
		mUnread = (TextView) findViewById(R.id.tv_notification);
	}

	public void setTopBarClickListener(View.OnClickListener l) {
		// The one listener gets the clicks of the left area, the avatar, and the chat and menu
		// buttons; the view passed to it tells them apart.
		findViewById(R.id.album_topbar_left).setOnClickListener(l);
		mUserImage.setOnClickListener(l);
		findViewById(R.id.msg_action_btn).setOnClickListener(l);
		findViewById(R.id.more_action_btn).setOnClickListener(l);
	}

	public void setUserImageUrl(String url) {
		// The URL is kept so that updateOfficailTag can redraw the avatar later without being
		// handed it again.
		mUserImageUrl = url;
		updateOfficailTag();
	}

	public void updateOfficailTag() {
		// The uid and the official flag are read anew on each call, so calling this again after
		// either changes refreshes the avatar.
		int uid = YYAlbumApplication.instance().getModel(NetModel.class).sdkUserData().uid;
		boolean official = YYAlbumApplication.instance().getModel(UserInfoModel.class).isOfficial(getContext(), uid);
		mUserImage.setImageUrl(mUserImageUrl, official);
	}

	public void setUserNameText(String name) {
		mUserName.setText(name);
	}

	public void setMidIconDrawable(Drawable d) {
		mCenterImage.setImageDrawable(d);
		// A null drawable hides the icon instead of leaving an empty image view.
		mCenterImage.setVisibility(d == null ? View.GONE : View.VISIBLE);
	}

	public void setCenterText(String text) {
		mCenterText.setText(text);
	}

	/**
	 * Counts new post messages and new fans off the main thread, then shows the sum on the avatar
	 * badge.
	 */
	public void initNotificaion() {
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				// The sum is computed in the first block and handed to showCount only in the
				// second, which is the one that touches the badge.
				final int count = YYAlbumApplication.instance().getModel(GramModel.class).getNewPostMessagesCount()
						+ YYAlbumApplication.instance().getModel(UserInfoModel.class).getNewFansCountLocal(getContext());
				VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						showCount(mNotification, count);
					}
				});
			}
		});
	}

	private void showCount(TextView badge, int count) {
		// For example, 120 shows the gt_99 string, 5 shows "5", and 0 or less hides the badge.
		badge.setText(count > 99 ? getContext().getString(R.string.gt_99) : String.valueOf(count));
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public void showCustomMenu() {
		PopupMenu menu = new PopupMenu(getContext(), findViewById(R.id.more_action_btn));
		menu.getMenu().add(0, 0, 0, R.string.setting_title);
		menu.getMenu().add(0, 1, 1, R.string.storage_title);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The cast requires the bar's context to be an Activity.
				Activity a = (Activity) getContext();
				if (item.getItemId() == 0) {
					// Settings is started for a result with MainActivity's request code, so its
					// result returns to the host activity; storage info is started without one.
					a.startActivityForResult(new Intent(a, SettingActivity.class), MainActivity.SETTING_REQUEST_CODE);
				} else {
					a.startActivity(new Intent(a, StorageInfoActivity.class));
				}
				return true;
			}
		});
		menu.show();
	}

	// Unread chat messages: status 8 (unread) of type 0, as MessageUtils.unReadMessageNum counts.
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only chat_id is projected, since just the row count is used.
		return new CursorLoader(getContext(), HistoryProvider.MESSAGE_CONTENT_URI, new String[] { "chat_id" },
				"status = ? AND type = ?", new String[] { "8", "0" }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor counts as zero unread, which hides the badge.
		showCount(mUnread, cursor == null ? 0 : cursor.getCount());
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// On reset the loader's cursor is going away, so the badge is cleared rather than left at
		// its last count.
		showCount(mUnread, 0);
	}
}
