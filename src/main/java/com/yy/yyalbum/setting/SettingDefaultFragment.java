/*
 * Drives the settings screen. onCreateView inflates the layout, makes this fragment the click
 * listener for each tappable row, fills in the version text, and uses the SDK user name to decide
 * whether the account is a phone login or a third-party login. onResume re-reads the nickname and
 * the FAQ and storage visit flags from SettingModel every time the screen comes back. onClick
 * matches the tapped view by identity and runs logout, navigation, feedback, store rating, update
 * check or a debug tool. The debug rows become visible only if VLDebug.DEBUG is already set when
 * the view is created. checkTurnonDebug can set that flag at runtime.
 */
package com.yy.yyalbum.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.sdk.push.PushManager;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.im.ImModel;
import com.yy.yyalbum.im.chat.ChatSessionActivity;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.login.LaunchActivity;
import com.yy.yyalbum.login.PhoneRegisterActivity;
import com.yy.yyalbum.netreq.HttpTraffics;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.netreq.UriTraffics;
import com.yy.yyalbum.privacy.PrivacyActivity;
import com.yy.yyalbum.sns.bind.SNS;
import com.yy.yyalbum.uinfo.EditProfileActivity;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.webview.WebViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 设置默认
 */
public class SettingDefaultFragment extends YYAlbumBaseFragment implements
		View.OnClickListener {
	private TextView mLoginType;
	private TextView mLoginNo;
	private TextView mLoginOut;
	private View mSecret;
	private View mPwd;
	private View mFreshmanTips;
	private View mFeedback;
	private View mStorage;
	private View mVersion;
	private TextView mVersionText;

	private View mRate;

	public static final int LOGIN_USER_FROM_MOBILE = 0;
	public static final int LOGIN_USER_FROM_THIRDPARTY = 1;
	
	/**
	 * Starts as a phone login and switches to third-party in onCreateView. PrivacyActivity
	 * receives this value when the privacy row is tapped.
	 */
	private int mLoginUserFrom = LOGIN_USER_FROM_MOBILE;
	private NetModel mNetModel;
	private SettingModel mSettingModel;

	private View mFAQNoticeView;
	private View mSpaceNoticeView;
	/**
	 * Tap-series state for checkTurnonDebug: the time the current series began and how many taps
	 * it has counted so far.
	 */
	private long mLastTryDebugTS;
	private int mTryDebugCount;

	@SuppressLint("DefaultLocale")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_setting_default,
				null);
		mLoginType = (TextView) rootView.findViewById(R.id.setting_login_type);
		mLoginType.setOnClickListener(this);
		mLoginNo = (TextView) rootView.findViewById(R.id.setting_login_no);
		mLoginOut = (TextView) rootView.findViewById(R.id.setting_login_out);
		mLoginOut.setOnClickListener(this);
		mVersionText = (TextView) rootView.findViewById(R.id.setting_default_version_text);
		mSecret = rootView.findViewById(R.id.setting_default_secret);
		mSecret.setOnClickListener(this);
		mPwd = rootView.findViewById(R.id.setting_default_passwd);
		mPwd.setOnClickListener(this);
		mFreshmanTips = rootView.findViewById(R.id.fresh_man_tips);
		mFreshmanTips.setOnClickListener(this);
		mFeedback = rootView.findViewById(R.id.setting_default_feedback);
		mFeedback.setOnClickListener(this);
		mRate = rootView.findViewById(R.id.setting_default_rate);
		mRate.setOnClickListener(this);
		mStorage = rootView.findViewById(R.id.setting_default_storage);
		mStorage.setOnClickListener(this);
		mVersion = rootView.findViewById(R.id.setting_default_check_version);
		mVersion.setOnClickListener(this);
		mFAQNoticeView = rootView.findViewById(R.id.faq_notice_node);
		mSpaceNoticeView = rootView.findViewById(R.id.space_notice_node);
		
		// Debug builds show the version code next to the version name.
		if (VLDebug.DEBUG)
			mVersionText.setText(getString(R.string.setting_currentversion_debug,
					app().appVersionName(), app().appVersionCode()));
		else
			mVersionText.setText(getString(R.string.setting_currentversion,
					app().appVersionName()));
		
		// The debug buttons are bound and listened to in every build, so the identity checks in
		// onClick never compare against null. They are made visible here only when debug is on.
		mBtnDebugExport = rootView.findViewById(R.id.debug_export_data);
		mBtnDebugExport.setOnClickListener(this);
		mBtnDebugShowNetStat = rootView.findViewById(R.id.debug_show_net_stat);
		mBtnDebugShowNetStat.setOnClickListener(this);
		mBtnDebugResetNetStat = rootView.findViewById(R.id.debug_reset_net_stat);
		mBtnDebugResetNetStat.setOnClickListener(this);
		
		if (VLDebug.DEBUG) {
			mBtnDebugExport.setVisibility(View.VISIBLE);
			mBtnDebugShowNetStat.setVisibility(View.VISIBLE);
			mBtnDebugResetNetStat.setVisibility(View.VISIBLE);
		}

		mNetModel = getModel(NetModel.class);
		mSettingModel = getModel(SettingModel.class);
		// Defaults to the phone label. The branch below overwrites it for third-party accounts.
		mLoginType.setText(getString(R.string.setting_logininfo_type, "手机"));
		String userName = mNetModel.sdkUserData().name;
		// A recognised third-party name hides the password row, because this row is only for phone
		// accounts. The label then shows the text before the first '_' in upper case, so "wb_123"
		// gives "WB".
		if (SNS.getSNSnsType(userName) != null) {
			mPwd.setVisibility(View.GONE);
			mLoginType.setText(getString(R.string.setting_logininfo_type,
					userName.substring(0, userName.indexOf('_')).toUpperCase()));
			mLoginUserFrom = LOGIN_USER_FROM_THIRDPARTY;
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		String showNickName = getModel(UserInfoModel.class).myMiniInfo().name;
		
		// An empty or whitespace-only nickname shows a placeholder and makes the line open the
		// profile editor. Once a nickname exists, the listener is removed and tapping the line
		// does nothing. Returning from the editor runs onResume again, which refreshes the line.
		if (showNickName == null || showNickName.trim().equalsIgnoreCase(""))
		{
			mLoginNo.setOnClickListener(this);
			showNickName = "点我设置昵称";
		}
		else {
			mLoginNo.setOnClickListener(null);
		}			
	
		mLoginNo.setText(getString(R.string.setting_logininfo_no, showNickName));
		
		// INVISIBLE rather than GONE, so the notice dot still holds its layout space after the
		// section has been visited.
		mFAQNoticeView.setVisibility(mSettingModel.isFAQVisited() ? View.INVISIBLE : View.VISIBLE);
		mSpaceNoticeView.setVisibility(mSettingModel.isSpaceVisited() ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v == mLoginOut) {
			// The push registration is removed before the logout request is sent.
			PushManager.getInstance().removeRegIdFromServer();
			showProgressDialog(getString(R.string.please_wait), getString(R.string.setting_logouting), false);
			mNetModel.logout(new VLResHandler(0) {
				
				@Override
				protected void handler(boolean succeed) {
					// The result flag is ignored, so success and failure both lead to the launch
					// screen. The null check skips everything if the fragment has been detached by
					// the time the callback runs. Every activity is finished first, so only
					// LaunchActivity is left.
					Activity act = getActivity();
					if (act != null) {
						hideProgressDialog();					
						
						VLApplication.instance().finishAllActivies(null);
						startActivity(new Intent(act, LaunchActivity.class));						
					}
				}
			});
		} else if (v == mSecret) {
			PrivacyActivity.startActivity(getActivity(), mLoginUserFrom);
		} else if (v == mPwd) {
			Intent intent = new Intent(getActivity(), PhoneRegisterActivity.class);
			intent.putExtra("extra_operation", 3);
			startActivity(intent);
		} else if(v == mFeedback) {
			// If the official contact is already known, a feedback message is suggested and the
			// chat opens. Otherwise a fetch is started and the user is asked to tap again later.
			ContactInfoStruct officialContact = ImModel.getOfficialContact();
			if (officialContact != null) {
				ImModel.sugguestFeedbackMsg(officialContact.uid);
				ChatSessionActivity.startActivity(getActivity(), officialContact);
			} else {
				ImModel.fetchOfficialUserList();
				Toast.makeText(getActivity(), "正在获取官方账号，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		} else if (v == mFreshmanTips) {
			// The visit is recorded before the page opens, so the FAQ notice dot is hidden when
			// onResume runs on return.
			mSettingModel.setFAQVisited();
			WebViewActivity.startActivityURL(getActivity(), "http://help.photoalbum.example/help/faq.html");
		} else if (v == mRate) {
			// Opens this app's store page. If no activity can handle the market URI, the exception
			// is caught and its text is shown in a toast.
			try {
				Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				app().showToast("exception : " + e.toString());
			}
		} else if (v == mStorage) {
			// Same pattern as the FAQ row: the visit is recorded so onResume hides the storage
			// notice dot.
			mSettingModel.setSpaceVisited();
			
			Intent intent = new Intent(getActivity(), StorageInfoActivity.class);
			startActivity(intent);
		} else if (v == mVersion) {
			app().updateCheckStart(0);
		} else if (v == mLoginNo) {
			Intent intent = new Intent(getActivity(), EditProfileActivity.class);
			startActivity(intent);
		} else if (v == mLoginType) {
			checkTurnonDebug();
		} else if (v == mBtnDebugExport) {
			doExportDBToSD();
		} else if (v == mBtnDebugShowNetStat) {
			startActivity(new Intent(getActivity(), DebugNetStatActivity.class));
		} else if (v == mBtnDebugResetNetStat) {
			HttpTraffics.instance().reset();
			UriTraffics.instance().reset();
			showToast("Done");
		}
	}
	
	private View mBtnDebugExport; 
	private View mBtnDebugShowNetStat;
	private View mBtnDebugResetNetStat;

	// Five taps on the login type within a second each turn debug mode on
	private void checkTurnonDebug() {
		// Does nothing once debug is on.
		if (VLDebug.DEBUG) return;
		long now = System.currentTimeMillis();
		// The start time is not updated by later taps, so all five taps must land within 1000 ms
		// of the first one. For example, taps at 0, 300, 600, 800 and 950 ms turn debug on, while
		// a tap at 1100 ms starts a new series with a count of 1.
		if (now - mLastTryDebugTS > 1000) {
			mLastTryDebugTS = now;
			mTryDebugCount = 1;
		} else {
			mTryDebugCount++;
			if (mTryDebugCount >= 5) {
				// The counters are reset so any later series starts from zero.
				mLastTryDebugTS = 0;
				mTryDebugCount = 0;
				VLDebug.DEBUG = true;
				VLDebug.setLogLevel(5);
				
				showToast("Debug on");
			}
		}
	}

	/**
	 * Copies the current user's database file into the app's external files directory under the
	 * same name, overwriting any earlier export. A toast shows the file name with "Done" or
	 * "Error".
	 */
	private void doExportDBToSD() {
		NetModel netModel = getModel(NetModel.class);
		String dbPath = netModel.getUserDatabase().getPath();
		
		File f = new File(dbPath);
		File fSD = new File(getActivity().getExternalFilesDir(null), f.getName());

        try
        {
            FileInputStream fis = new FileInputStream(f);
            FileOutputStream fos = new FileOutputStream(fSD);
            // Copies in chunks until read returns -1, writing only the bytes actually read each
            // time.
            byte[] buffer = new byte[8096];
            int count = 0;
            while ((count = fis.read(buffer)) != -1)
            {
                fos.write(buffer, 0, count);
            }
            fis.close();
            fos.close();
            
            showToast("Done: " + fSD.getName());
            // Returns early so the error toast below is not shown.
            return;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        // Reached only after one of the exceptions above has been caught.
        showToast("Error: " + fSD.getName());
	}
}
