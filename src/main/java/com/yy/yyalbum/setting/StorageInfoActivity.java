/*
 * Shows the user's cloud storage usage and weekly bonus tasks, and lets the user jump to the
 * screen that completes each pending task. onCreate binds the views and calls initSpaceInfo(true),
 * which shows a progress dialog, fetches SpaceInfo from SpaceModel on a scheduled block, and
 * passes it with the used size to updateUI. Each later MSG_CLOUD_SPACE_SIZE_CHANGED message
 * repeats the fetch without the dialog. Taps on the "accomplish" links are routed through onClick.
 */
package com.yy.yyalbum.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.im.chat.SelectPhotosActivity;
import com.yy.yyalbum.im.contact.ContactListActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.space.SpaceInfo;
import com.yy.yyalbum.space.SpaceModel;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

/**
 * Shows the storage quota and the weekly bonus tasks, and refreshes whenever
 * MSG_CLOUD_SPACE_SIZE_CHANGED reports a change in space info.
 */
public class StorageInfoActivity extends YYAlbumBaseActivity implements
		View.OnClickListener {

	ImageView mIvActivate;

	ImageView mIvUploadAll;
	ImageView mIvFirstShareToSq;
	ImageView mIvFirstSendMsg;

	TextView mTvLoginCount;
	TextView mTvLoginBonus;

	ProgressBar mPbStorage;
	TextView mTvUsedSize;
	TextView mTvMaxSize;

	TextView mTvAccomplishUpload;
	TextView mTvAccomplishShareToSq;
	TextView mTvAccomplishSendMsg;

	private DefaultRightTopBar mTopbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storage_info);

		mIvActivate = (ImageView) findViewById(R.id.iv_first_activate);
		mIvUploadAll = (ImageView) findViewById(R.id.iv_all_uploaded);
		mIvFirstShareToSq = (ImageView) findViewById(R.id.iv_first_share_to_square);
		mIvFirstSendMsg = (ImageView) findViewById(R.id.iv_first_send_msg);

		mTvLoginCount = (TextView) findViewById(R.id.tv_login_count);
		mTvLoginBonus = (TextView) findViewById(R.id.tv_login_bonus);

		mPbStorage = (ProgressBar) findViewById(R.id.pb_storage);
		mTvUsedSize = (TextView) findViewById(R.id.tv_used_size);
		mTvMaxSize = (TextView) findViewById(R.id.tv_max_size);

		mTvAccomplishUpload = (TextView) findViewById(R.id.tv_accomplish_upload);
		mTvAccomplishShareToSq = (TextView) findViewById(R.id.tv_accomplish_first_share_to_square);
		mTvAccomplishSendMsg = (TextView) findViewById(R.id.tv_accomplish_first_send_msg);

		mTopbar = (DefaultRightTopBar) findViewById(R.id.topbar);
		mTopbar.setTitle(R.string.storage_title);

		mTvAccomplishUpload.setOnClickListener(this);
		mTvAccomplishShareToSq.setOnClickListener(this);
		mTvAccomplishSendMsg.setOnClickListener(this);

		// The first load passes true so a progress dialog covers the screen until the server
		// answers.
		initSpaceInfo(true);

		// space info changed
		registerMessageIds(YYAlbumConstants.MSG_CLOUD_SPACE_SIZE_CHANGED);
	}

	@Override
	public void onMessage(int msgId, Object obj) {
		switch (msgId) {
		case YYAlbumConstants.MSG_CLOUD_SPACE_SIZE_CHANGED:
			// Message-driven refreshes pass false, so no dialog appears.
			initSpaceInfo(false);
			break;
		}

		// The base class still gets every message after the local handling.
		super.onMessage(msgId, obj);
	}

	/**
	 * Maps a task's done flag to the selected or unselected blue checkbox drawable.
	 */
	private static int getCheckIcon(boolean checked) {
		return checked ? R.drawable.ic_checkbox_select_blue
				: R.drawable.ic_checkbox_unselect_blue;
	}

	/**
	 * Runs in three steps: one scheduled block asks the server, a second block queues the result,
	 * and updateUI then queues the view changes. The dialog is hidden only when this call showed
	 * it.
	 */
	private void initSpaceInfo(final boolean showProgressDialog) {
		if (showProgressDialog)
			showProgressDialog("", getString(R.string.op_running), true);

		VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {

			@Override
			protected void process(boolean canceled) {
				getModel(SpaceModel.class).getSpaceInfoFromServer(
						new SpaceModel.SpaceInfoCallback() {

							@Override
							public void onSpaceInfo(final SpaceInfo spaceInfo) {
								VLTaskScheduler.instance.schedule(0, 2,
										new VLBlock() {

											@Override
											protected void process(
													boolean canceled) {
												// The used size is read from SpaceModel at this
												// point, not from the SpaceInfo the server returned.
												long used = getModel(
														SpaceModel.class)
														.getUsedSpace();

												if (showProgressDialog)
													hideProgressDialog();

												updateUI(spaceInfo, used);
											}
										});
							}

							@Override
							public void onFailure() {
								hideProgressDialog();
								// On failure the dialog is hidden and a "failed to get info" toast
								// is shown.
								showToast("获取信息失败");
							}
						});
			}

		});
	}

	private void updateUI(final SpaceInfo info, final long used) {
		VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

			@Override
			protected void process(boolean canceled) {
				// The activation task is always shown as done.
				mIvActivate.setImageResource(R.drawable.ic_checkbox_select_blue);
				mIvUploadAll
						.setImageResource(getCheckIcon(info.mAllPhotoUploadFlag != 0));
				mIvFirstShareToSq
						.setImageResource(getCheckIcon(info.mShareSqFlag != 0));
				mIvFirstSendMsg
						.setImageResource(getCheckIcon(info.mMessageFlag != 0));

				// Any non-zero flag counts as done. A done task shows its check icon and hides its
				// link; a pending task does the reverse.
				setVisibility(info.mAllPhotoUploadFlag != 0, mIvUploadAll,
						mTvAccomplishUpload);
				setVisibility(info.mShareSqFlag != 0, mIvFirstShareToSq,
						mTvAccomplishShareToSq);
				setVisibility(info.mMessageFlag != 0, mIvFirstSendMsg,
						mTvAccomplishSendMsg);

				mTvLoginBonus.setText(getString(R.string.storage_bonus,
						SpaceInfo.getMegaSizeString(info.mLoginBonusWeek)));
				mTvLoginCount.setText(getString(R.string.storage_login_count,
						info.mLoginCountWeek));

				// The progress value is in thousandths of mRefSpace, and integer division
				// truncates it. For example, 300 used of 2048 gives 300*1000/2048 = 146.
				long percent = used * 1000 / info.mRefSpace;
				mPbStorage.setProgress((int) percent);
				mTvUsedSize.setText(SpaceInfo.getSizeString(used));
				mTvMaxSize.setText("/" + SpaceInfo.getSizeString(info.mRefSpace));
			}

		});
	}

	/**
	 * INVISIBLE keeps the hidden view's space in the layout, so the row does not shift when the
	 * two views swap.
	 */
	private void setVisibility(boolean showFirst, View first, View second) {
		first.setVisibility(showFirst ? View.VISIBLE : View.INVISIBLE);
		second.setVisibility(!showFirst ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v == mTvAccomplishSendMsg) {
			Intent intent = new Intent(this, ContactListActivity.class);
			startActivity(intent);
		} else if (v == mTvAccomplishShareToSq) {
			Intent intent = new Intent(this, SelectPhotosActivity.class);
			// Opens the photo picker with SQUARE_SHARE_FWD set to true.
			intent.putExtra("SQUARE_SHARE_FWD", true);
			startActivity(intent);
		} else if (v == mTvAccomplishUpload) {
			// Auto backup is turned on, with a toast, only if it is currently off. Either way the
			// user is sent back to MainActivity with the argument 1.
			if (!getModel(SettingModel.class).isEnableAutoBackup()) {
				getModel(SettingModel.class).enalbeAutoBackup();
				showToast(R.string.toast_auto_backup_enabled);
			}

			MainActivity.backToMain(this, 1);
		}
	}

}
