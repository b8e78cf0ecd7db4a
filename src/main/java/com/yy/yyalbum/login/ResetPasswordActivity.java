/*
 * Lets a user set a new password: it reads the phone number and old password from intent extras,
 * checks the two fields, then logs in with the old password, changes it and restarts on
 * MainActivity. The confirm button's colour follows whether both fields hold at least 6 trimmed
 * characters, but onClick runs its own checks and the button stays clickable. The network steps
 * nest: connectWithPassword, then changePwd, then fetchMyUserInfo to sync the phone number. A
 * failed login or password change hides the progress dialog and shows a toast.
 */
package com.yy.yyalbum.login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.PwdUtils;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.cmn.PUserInfo;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

public class ResetPasswordActivity extends YYAlbumBaseActivity implements View.OnClickListener, View.OnTouchListener {
public static final String RESET_PASSWD_PHONE = "reset_passwd_phone";
public static final String OLD_PASSWORD = "old_password";
public static final String PIN_CODE = "pin_code";
	private DefaultRightTopBar mTopbar;
	private LinearLayout mResetPw;
	private EditText mEtPassword;
	private EditText mEtVerifyPassword;
	private ImageButton mConfirm;
	private String resetOldPassword;
	/**
	 * Stays 0 if the extra is missing; it becomes the login name through String.valueOf.
	 */
	private long resetPwPhone;

	@Override
	protected boolean needCheckLoginInfo() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_reset_password);
		
		mResetPw = (LinearLayout) findViewById(R.id.reset_password);
		mResetPw.setOnTouchListener(this);
		
		mTopbar = (DefaultRightTopBar) findViewById(R.id.tb_reset_pw);
		if (mTopbar != null) {
			mTopbar.setBackBtnVisibility(View.INVISIBLE);
			mTopbar.setTitle(R.string.reset_password);
		}

		mEtPassword = (EditText) findViewById(R.id.et_reset_pw);
		mEtPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String passWord = s.toString().trim();
				if (!TextUtils.isEmpty(passWord)) {
					// Typing non-blank text clears the error icon that onClick puts on this field
					// for an empty password.
					mEtPassword.setError(null, null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// mEtVerifyPassword and mConfirm are assigned later in onCreate; this runs only on
				// a later edit. Both fields are read, e.g. "abc123" with "x" keeps the
				// theme_purple2 colour.
				String passWord = mEtPassword.getText().toString().trim();
				String vpassWord = mEtVerifyPassword.getText().toString().trim();
				if (!TextUtils.isEmpty(passWord)
						&& !TextUtils.isEmpty(vpassWord)
						&& passWord.length() >= 6 && vpassWord.length() >= 6) {
					mConfirm.setBackgroundColor(getResources().getColor(
							R.color.theme_purple));
				} else {
					mConfirm.setBackgroundColor(getResources().getColor(
							R.color.theme_purple2));
				}

			}
		});
		mEtPassword.requestFocus();

		mEtVerifyPassword = (EditText) findViewById(R.id.et_reset_pw_verify);
		mEtVerifyPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String passWord = s.toString().trim();
				if (!TextUtils.isEmpty(passWord)) {
					// The error is cleared on the first password field, the one onClick marks.
					mEtPassword.setError(null, null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				String passWord = mEtPassword.getText().toString().trim();
				String vpassWord = mEtVerifyPassword.getText().toString().trim();
				if (!TextUtils.isEmpty(passWord)
						&& !TextUtils.isEmpty(vpassWord)
						&& passWord.length() >= 6 && vpassWord.length() >= 6) {
					mConfirm.setBackgroundColor(getResources().getColor(
							R.color.theme_purple));
				} else {
					mConfirm.setBackgroundColor(getResources().getColor(
							R.color.theme_purple2));
				}
			}
		});
		
		resetPwPhone = getIntent().getLongExtra(RESET_PASSWD_PHONE, 0);
		resetOldPassword = getIntent().getStringExtra(OLD_PASSWORD);
		
		mConfirm = (ImageButton) findViewById(R.id.btn_reset_pw);
		// Starts in the theme_purple2 colour until both fields reach 6 characters.
		mConfirm.setBackgroundColor(getResources().getColor(
				R.color.theme_purple2));
		mConfirm.setOnClickListener(this);
		
		
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_reset_pw:

			String passWord = mEtPassword.getText().toString().trim();
			String vpassWord = mEtVerifyPassword.getText().toString().trim();
			// Mismatch is tested first, so two empty fields pass here and are caught by the empty
			// check next.
			if (!passWord.equals(vpassWord)) {
				Toast.makeText(
						ResetPasswordActivity.this,
						R.string.tip_password_inconsistent, Toast.LENGTH_LONG)
						.show();
				break;
			}
		
			if (TextUtils.isEmpty(passWord)) {
				Drawable errorIcon = ResetPasswordActivity.this.getResources().getDrawable(R.drawable.ic_info);
				errorIcon.setColorFilter(null);
				// TextView.setError with a Drawable needs the drawable's bounds set beforehand, or
				// the icon is not drawn.
				errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
				mEtPassword.setError(null, errorIcon);
				showToast(getString(R.string.login_hint_passwd));
				break;
			}
			
			// Accepts 6 to 16 trimmed characters: 5 or 17 is rejected, 16 goes on to
			// updatePassword.
			if ( passWord.length() < 6 || passWord.length() > 16) {
				showToast(R.string.set_password_length_error);
				break;
			}
			updatePassword(passWord);
			
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.reset_password:
			mResetPw.setFocusable(true);
            mResetPw.setFocusableInTouchMode(true);
            mResetPw.requestFocus();
			// Tapping the background moves focus off the inputs and hides the keyboard; returning
			// false lets the touch event continue.
			hideKeyboard();
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * 检查网络状态，网络可用且已连接linkd时返回true
	 */
	public boolean checkLinkdStatOrToast() {

		// Returns true only when the network is available and linkd's connectState() is 2; a toast
		// appears only for no network, the other case fails without one.
		boolean isAavailable = NetworkStatUtils.isNetworkAvailable(this);
		if(!isAavailable) {
			Toast.makeText(ResetPasswordActivity.this, getString(R.string.nonetwork),	Toast.LENGTH_SHORT).show();
		}else if(getModel(NetModel.class).linkd().connectState() != 2 ){
			isAavailable = false;
		}else{
			isAavailable = true;
		}
		return isAavailable;
	}
	
	private void updatePassword(String pwd) {
		// The dialog opens before the null check, so the null branch below has to hide it.
		showProgressDialog(null, getString(R.string.set_password_ing), false);
		final byte[] newpassMd5;
		final String passwordMd5String;

		String oldPasswdTemp = resetOldPassword;
		
		if (oldPasswdTemp == null) {
			hideProgressDialog();
			showToast(getString(R.string.error));
			return;
		}
		
		// The new password is sent as the bytes of the string PwdUtils.md5 returns, the same
		// string later saved by setPasswordMd5; the old value from the extra is sent as its raw
		// bytes without hashing here.
		newpassMd5 = PwdUtils.md5(pwd).getBytes();
		passwordMd5String = PwdUtils.md5(pwd);
		final byte[] oldpassMd5 = oldPasswdTemp.getBytes();
		final String loginName = String.valueOf(resetPwPhone);
		final NetModel netModel = getModel(NetModel.class);
		/**
		 * 需要再验证用户名密码， 修改密码前先登录
		 */
		netModel.linkd().connectWithPassword(true, loginName, oldPasswdTemp, new ResultListener() {

			@Override
			public void onOpSuccess() {
				// 登录成功后获取用户信息
				final UserInfoModel infoModel = getModel(UserInfoModel.class);
				// Cached app user data belonging to another uid is cleared, so data of a different
				// account is not carried over after this login.
				if (infoModel.appUserData().uid != netModel.sdkUserData().uid) {
					infoModel.appUserData().clear();
				}
				
				// 修改密码
				infoModel.changePwd(oldpassMd5, newpassMd5 ,new ResultListener() {

					@Override
					public void onOpSuccess() {
						// 密码设置成功
						hideProgressDialog();
						// Saves the new hash in the SDK user data once the server accepts the
						// change.
						netModel.sdkUserData().setPasswordMd5(passwordMd5String);
						infoModel.fetchMyUserInfo(new ResultListener() {
							@Override
							public void onOpSuccess() {
								// 更新用户信息中的电话
								PUserInfo myInfo = infoModel.myUserInfo();
								
								// Writes the login phone number into the profile only if it
								// differs; a null listener means the update's result is not
								// handled, and fetch failures are ignored.
								if(!TextUtils.equals(myInfo.f8phone, loginName)) {
									myInfo.f8phone = loginName;
									infoModel.updateMyInfo(myInfo, null);
								}
							}
							
							@Override
							public void onOpFailed(int errorCode) {
							}
						});
						// Runs straight after fetchMyUserInfo is started, without waiting for it:
						// all activities are finished, then MainActivity opens.
						VLApplication.instance().finishAllActivies(null);
						ResetPasswordActivity.this.startActivity(new Intent(ResetPasswordActivity.this,
								MainActivity.class));
						
					}

					@Override
					public void onOpFailed(int res) {
						hideProgressDialog();
						showToast(getString(R.string.set_password_fail));
					}
				});
			}

			@Override
			public void onOpFailed(int res) {
				hideProgressDialog();
				// The login error code is turned into a message by ResUtil.error2String.
				showToast(ResUtil.error2String(ResetPasswordActivity.this,res));
			}
		});
	}
}
