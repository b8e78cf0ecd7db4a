/*
 * Hosts the privacy album and decides whether the user must pass a password check before the
 * privacy photo list is shown. onCreate reads how the screen was opened and compares the current
 * time with the last stored success time. It then either goes straight to onJustifySuccess or
 * swaps in the password fragment, which reports back through onPwdConfirmSuccess. onJustifySuccess
 * sets the session flag that onMessage and onBackPressed read, and shows either the list or the
 * password fragment in no-photo mode. Leaving after a success stores the current time in per-user
 * preferences, which loadDataFromLocal reads on the next entry.
 */
package com.yy.yyalbum.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.main.PanelControlProxy;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.ui.EditPannelWrapper;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLUmengAdapter;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

import java.util.Calendar;

/**
 * 隐私相册，在这里做了密码验证
 */
public class PrivacyActivity extends YYAlbumBaseActivity implements View.OnClickListener, PanelControlProxy,
		PrivacyPwdCheckFragment.PrivacyPwdCheckFragmentCallback {

	/** 隐私密码验证的有效时间，1分钟 */
	public static final int PRIVACY_NEED_PWD_TIMEGAP = 60 * 1000;

	/**
	 * Key of the nested Bundle that startActivity puts in the Intent and onCreate reads back.
	 */
	public static final String PRIVACY_BUNDLE_NAME = "PRIVACY_BUNDLE_NAME";
	/**
	 * Key inside that Bundle for loginFrom: 0 runs the timed password check, and 1 goes straight
	 * to onJustifySuccess.
	 */
	public static final String PRIVACY_BUNDLE_LOGINFROM_KEY = "PRIVACY_BUNDLE_LOGINFROM_KEY";

	private DefaultRightTopBar mTopbar = null;

	private EditPannelWrapper mTopPannelWrapper;

	/**
	 * Stays 0 when the Intent carries no Bundle, so a plain launch gets the timed check.
	 */
	private int mLoginFrom = 0;

	/** 上一次密码验证成功的时间 */
	private long mLastTimeCheckPwdSuccess = 0;
	/** 是否本次会话中登录密码验证成功过 */
	private boolean mLoginByPwdSuccess = false;
	/** 隐私相册列表 */
	private PrivacyFragment mPrivacyFragment;
	/** 密码验证界面 */
	private PrivacyPwdCheckFragment mPwdCheckFragment;

	/**
	 * loginFrom is wrapped in a Bundle rather than put as a direct extra, because onCreate reads
	 * it only through getBundleExtra.
	 */
	public static void startActivity(Activity context, int loginFrom) {
		Intent it = new Intent(context, PrivacyActivity.class);
		Bundle b = new Bundle();
		b.putInt(PRIVACY_BUNDLE_LOGINFROM_KEY, loginFrom);
		it.putExtra(PRIVACY_BUNDLE_NAME, b);
		context.startActivity(it);
	}

	@Override
	public void onMessage(int messageId, Object arg) {
		// MSG_PHOTOINFO_PRIVACY_CHANGED only swaps to the list once this session has passed the
		// check, so it never bypasses the password screen.
		if (messageId == YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED) {
			if (mLoginByPwdSuccess) {
				switchToPrivacyFragment();
			}
		}

		super.onMessage(messageId, arg);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Registering here is what makes onMessage receive privacy changes for the rest of the
		// activity's life.
		registerMessageIds(YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED);

		Intent it = getIntent();
		Bundle b = it.getBundleExtra(PRIVACY_BUNDLE_NAME);
		if (b != null) {
			// A missing key keeps the default 0.
			mLoginFrom = b.getInt(PRIVACY_BUNDLE_LOGINFROM_KEY, mLoginFrom);
		}

		setContentView(R.layout.activity_privacy_album);
		mTopbar = (DefaultRightTopBar) findViewById(R.id.privacy_topbar);
		if (mTopbar != null) {
			mTopbar.setTitle(R.string.privacyactivity_title);
			mTopbar.setLeftBtn(R.drawable.ic_left, this);
		}

		mTopPannelWrapper = new EditPannelWrapper(this);

		if (mLoginFrom == 0) {
			loadDataFromLocal();
			// Example: if the stored time is 1,000,000 and now is 1,045,000, the gap of 45,000 is
			// under 60,000, so the check is skipped. At 1,060,000 the gap equals the limit and the
			// check is shown. loadDataFromLocal must run first, or the field is still 0 and the
			// gap is always large.
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// 相册隐私密码验证 如果距离上次密码验证成功在1分钟内跳过
			if ((currentTime - mLastTimeCheckPwdSuccess) < PRIVACY_NEED_PWD_TIMEGAP) {
				onJustifySuccess();
			} else {
				onNeedJustify();
			}
		} else if (mLoginFrom == 1) {
			onJustifySuccess();
		}

		// 隐私照片统计
		PhotoModel photoModel = getModel(PhotoModel.class);
		// The event is sent only when at least one privacy photo exists at creation.
		int privacyCount = photoModel.getPrivacyPhotoCount();
		if (privacyCount > 0)
			VLUmengAdapter.onActionEvent(VLApplication.instance(), "JoinSecret", 1);
	}

	/** 显示隐私列表 */
	private void switchToPrivacyFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (mPwdCheckFragment != null) {
			// Detaching and nulling the password fragment keeps a later switch from touching it
			// again; replace then puts the list in the container.
			ft.detach(mPwdCheckFragment);
			mPwdCheckFragment = null;
		}

		// The same list fragment is reused across switches, so its data source and edit-panel flag
		// survive, and onBackPressed can reach it.
		if (mPrivacyFragment == null) {
			mPrivacyFragment = new PrivacyFragment();
		}
		ft.replace(R.id.fragment_container, mPrivacyFragment);
		ft.commit();
	}

	/** 放入密码验证界面 */
	private void switchToPwdCheckFragment(boolean nophoto) {
		// A fresh password fragment is built on every switch. nophoto is true only when reached
		// from onJustifySuccess with no privacy photos.
		mPwdCheckFragment = PrivacyPwdCheckFragment.newInstance(nophoto);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, mPwdCheckFragment);
		ft.commit();
	}

	/** 密码验证成功进入隐私列表页 */
	private void onJustifySuccess() {
		mLoginByPwdSuccess = true;
		PhotoModel photoModel = getModel(PhotoModel.class);
		int privacyCount = photoModel.getPrivacyPhotoCount();
		// Even after a successful check, an empty album shows the password fragment in no-photo
		// mode instead of an empty list.
		if (privacyCount != 0) {
			switchToPrivacyFragment();
		} else {
			switchToPwdCheckFragment(true);
		}

	}

	/** 密码没有验证过，进入密码验证界面 */
	private void onNeedJustify() {
		switchToPwdCheckFragment(false);
	}

	@Override
	public void onBackPressed() {
		// The first back press with the edit panel open only closes it and clears the checked
		// photos; a later press leaves the screen.
		boolean consumed = false;
		if (mPrivacyFragment != null) {
			if (mPrivacyFragment.getEditPanelShown()) {
				mPrivacyFragment.setEditPanelShown(false);
				hideEditPannel(0);
				mPrivacyFragment.ds().clearChceck();
				consumed = true;
			}
		}

		if (!consumed) {
			if (mLoginByPwdSuccess) {
				// Storing the leave time starts the one-minute window that the next onCreate
				// checks.
				saveDataToLocal();
			}
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_left:
			onBackPressed();
			break;
		}

	}

	@Override
	public View showEditPannel(int layoutId, int type) {
		// The type argument is not used; the wrapper inflates layoutId into the top panel.
		View topPanelView = mTopPannelWrapper.showEditPannel(this, layoutId);
		return topPanelView;
	}

	@Override
	public void hideEditPannel(int type) {
		mTopPannelWrapper.hideEditPannel();
	}

	@Override
	public void onPwdConfirmSuccess() {
		onJustifySuccess();
	}

	@Override
	public void onQuitWithPwdConfirmSuccess() {
		// Only records the time here; it does not finish the activity.
		saveDataToLocal();
	}

	private int getUid() {
		// The uid is appended to the preferences file name, so each user keeps a separate
		// timestamp.
		return VLApplication.instance().getModel(NetModel.class).sdkUserData().uid;
	}

	private void saveDataToLocal() {
		// The saved time is the moment of saving, not of the password check itself.
		mLastTimeCheckPwdSuccess = Calendar.getInstance().getTimeInMillis();
		SharedPreferences pref = getSharedPreferences("privacyPrefs" + getUid(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("mLastTimeCheckPwdSuccess", mLastTimeCheckPwdSuccess);
		editor.commit();
	}

	public void loadDataFromLocal() {
		SharedPreferences pref = getSharedPreferences("privacyPrefs" + getUid(), Context.MODE_PRIVATE);
		// Defaults to 0 when nothing was saved for this user, which forces the check.
		mLastTimeCheckPwdSuccess = pref.getLong("mLastTimeCheckPwdSuccess", 0);
	}
}
