/*
 * Drives the phone-number verification screen for three modes picked by EXTRA_OPERATION: sign-up,
 * forgotten password and password reset. onCreate fills in the country and the number from SIM
 * data, stored user data or, for reset, the saved phone. The send button validates the number,
 * starts a countdown on mHandler and asks the lbs service for a pin. While the countdown runs, the
 * inbox is polled and SMSPinReceiver callbacks listen, so a found pin is filled in and the confirm
 * button is clicked. Confirm checks the pin and then opens profile setup, the reset-password
 * screen, or a dialog offering direct login for an already registered number. Keyboard detection
 * hides the sign-up checkbox rows.
 */
package com.yy.yyalbum.login;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.sdk.lbs.proto.PCheckPINCodeRes;
import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.util.PhoneNumUtil;
import com.yy.sdk.util.TelephonyInfo;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.cmn.PUserInfo;
import com.yy.yyalbum.service.SMSPinReceiver;
import com.yy.yyalbum.ui.ResizeNotifyScrollView;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.util.MyTextUtil;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLUmengAdapter;
import com.yy.yyalbum.widget.ClickSpan;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

/**
 * 注册页面
 */
public class PhoneRegisterActivity extends YYAlbumBaseActivity implements View.OnClickListener,
		View.OnTouchListener, SMSPinReceiver.OnSMSPinListener,
		ResizeNotifyScrollView.ResizeNotifyScrollViewCallback {
	/**
	 * Intent extra key holding one of the OPERATION_ values; onCreate falls back to
	 * OPERATION_SIGNUP when it is absent.
	 */
	public static final String EXTRA_OPERATION = "extra_operation";
	public static final int OPERATION_SIGNUP = 1;
	public static final int OPERATION_FORGET_PASSWORD = 2;
	public static final int OPERATION_RESET_PASSWORD = 3;

	/**
	 * Answers the base activity's login-info check hook with false for this screen.
	 */
	@Override
	protected boolean needCheckLoginInfo() {
		return false;
	}

	/**
	 * Inbox content URI read newest-first by tryReadPinFromSmsInbox.
	 */
	private static final Uri SMS_URI = Uri.parse("content://sms/inbox");
	/**
	 * Countdown length in seconds, restored whenever a countdown ends or is stopped.
	 */
	private static final int TIMEOUT = 60;

	private DefaultRightTopBar mTopbar;
	private EditText mEditPhoneNum;
	private EditText mEditPinNum;
	private Button mBtnSendPinNum;
	private ImageButton mBtnConfirm;
	private TextView mTvSelectCountry;
	/**
	 * Stays -1 until onCreate reads EXTRA_OPERATION; every mode branch compares against it.
	 */
	private int mOperation = -1;

	private CheckBox mCbAutobackup;
	private CheckBox mCbUserAgreement;

	/**
	 * Its prefix is prepended to the typed number to form the digits parsed as a long for the
	 * server, and its code is the ISO code saved on successful validation.
	 */
	private Country mCurrentCountry;

	/**
	 * Seconds left before resending is allowed, decremented once per tick by mCountDownRunner.
	 */
	private long mValidSeconds;
	/**
	 * Set once a pin arrives by SMS or inbox poll; it stops inbox polling, selects regMode 2 and
	 * is cleared after a successful registration.
	 */
	private boolean mIsPinAutoFilled = false;

	/**
	 * Full numbers (prefix included) from the SIM cards as returned by processPhoneImsiPair;
	 * getPinCodeForLogin marks a typed number as locally checked only on an exact string match,
	 * and SIM2 is read only when SIM1 gave nothing.
	 */
	private String mSimPhone1 = "";
	private String mSimPhone2 = "";

	private LinearLayout mPhoneRegister;
	private TextView mTvAgreement;
	private TextView mTvDesc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_phone_register);

		// The mode decides titles, which rows are shown and which pin check the confirm button
		// runs.
		mOperation = getIntent().getIntExtra(EXTRA_OPERATION, OPERATION_SIGNUP);

		mTopbar = (DefaultRightTopBar) findViewById(R.id.register_topbar);
		if (mTopbar != null) {
			// The back button is hidden for sign-up and forgotten password; the reset branch below
			// shows it again.
			if(mOperation != OPERATION_RESET_PASSWORD){
				mTopbar.setBackBtnVisibility(View.INVISIBLE);
			}
			mTopbar.setTitle(R.string.register_title);
		}
		mResizeScrollView = (ResizeNotifyScrollView) findViewById(R.id.resizescrollview);
		mResizeScrollView.setCallback(this);
		mPhoneRegister = (LinearLayout) findViewById(R.id.phone_register);
		mPhoneRegister.setOnTouchListener(this);
		// Watches layout passes to detect the soft keyboard; see mGlobalLayoutListener.
		mPhoneRegister.getViewTreeObserver().addOnGlobalLayoutListener(
				mGlobalLayoutListener);
		mEditPhoneNum = (EditText) findViewById(R.id.register_phone_num);
		mEditPhoneNum.requestFocus();
		// Recolours the confirm button whenever the phone text changes; only the colour changes,
		// so the button stays clickable and onClick does the real validation.
		mEditPhoneNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Reads both fields rather than the edited one, so this watcher and the pin
				// watcher give the same result for the same text.
				String valuePhonem = mEditPhoneNum.getText().toString().trim();
				String valuePinm = mEditPinNum.getText().toString().trim();
				if (TextUtils.isEmpty(valuePhonem)
						|| TextUtils.isEmpty(valuePinm)) {
					mBtnConfirm
							.setBackgroundColor(getResources().getColor(
									R.color.theme_purple2));

				} else {
					mBtnConfirm.setBackgroundColor(getResources().getColor(
							R.color.theme_purple));
				}
			}
		});
		mEditPinNum = (EditText) findViewById(R.id.register_edit_pin_code);
		// Same colouring rule as the phone watcher, triggered by pin edits, including the
		// programmatic fill from onSMSPinReceived.
		mEditPinNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String valuePhonem = mEditPhoneNum.getText().toString().trim();
				String valuePinm = mEditPinNum.getText().toString().trim();
				if (TextUtils.isEmpty(valuePhonem)
						|| TextUtils.isEmpty(valuePinm)) {
					mBtnConfirm
							.setBackgroundColor(getResources().getColor(
									R.color.theme_purple2));

				} else {
					mBtnConfirm.setBackgroundColor(getResources().getColor(
							R.color.theme_purple));
				}
			}
		});
		mBtnSendPinNum = (Button) findViewById(R.id.register_pin_confirm_btn);
		mBtnSendPinNum.setOnClickListener(this);

		mBtnConfirm = (ImageButton) findViewById(R.id.ib_register_info_edit_confirm);
		// Starts in the theme_purple2 colour because both fields are empty at this point.
		mBtnConfirm.setBackgroundColor(getResources().getColor(
				R.color.theme_purple2));
		mBtnConfirm.setOnClickListener(this);

		mTvSelectCountry = (TextView) findViewById(R.id.register_country_code);
		mTvSelectCountry.setOnClickListener(this);
		// A previously saved ISO code wins; otherwise CountryUtil picks the current country.
		String countryCode = getModel(UserInfoModel.class).appUserData().countryISOCode;
		if (TextUtils.isEmpty(countryCode)) {
			mCurrentCountry = CountryUtil.currentCountry(this);
		} else {
			mCurrentCountry = CountryUtil.countryByISOCode(this, countryCode);
		}
		mTvSelectCountry.setText("+" + mCurrentCountry.prefix);
		// Agreement and auto-backup rows are shown only for sign-up; later layout passes can
		// change this again via hiddenOrShowCheckbox.
		findViewById(R.id.ll_login_register_autobckup).setVisibility(
				mOperation == OPERATION_SIGNUP ? View.VISIBLE : View.GONE);
		mCbAutobackup = (CheckBox) findViewById(R.id.ck_login_register_autobackup);
		
		findViewById(R.id.ll_login_register_user_agreement).setVisibility(
				mOperation == OPERATION_SIGNUP ? View.VISIBLE : View.GONE);
		mCbUserAgreement = (CheckBox) findViewById(R.id.ck_login_register_user_agreement);
		mTvAgreement = (TextView) findViewById(R.id.tv_login_register_user_agreement);
		mTvDesc = (TextView) findViewById(R.id.tv_login_register_user_desc);
		String prefix = getString(R.string.agreement_prefix);
		String suffix = getString(R.string.user_agreement);
		mTvDesc.setText(prefix);
		mTvAgreement.setText(suffix);
		// Makes the agreement text clickable so it opens UserAgreementActivity.
		ClickSpan.clickify(mTvAgreement, suffix,
				new ClickSpan.OnClickListener() {
					@Override
					public void onClick() {
						Intent i = new Intent(PhoneRegisterActivity.this,
								UserAgreementActivity.class);
						PhoneRegisterActivity.this.startActivity(i);
					}
				});
		if (OPERATION_FORGET_PASSWORD == mOperation) {

			mTopbar.setTitle(R.string.forget_password);
			// INVISIBLE keeps the row's space here, though the first layout pass runs
			// hiddenOrShowCheckbox, which sets these rows GONE in any non-sign-up mode.
			findViewById(R.id.ll_login_register_user_agreement).setVisibility(
					View.INVISIBLE);
			findViewById(R.id.ll_login_register_autobckup).setVisibility(
					View.GONE);
		} else if (OPERATION_SIGNUP == mOperation) {
			mTopbar.setTitle(R.string.register_title);
		} else if (OPERATION_RESET_PASSWORD == mOperation) {
			mTopbar.setBackBtnVisibility(View.VISIBLE);
			mTopbar.setTitle(R.string.setting_default_change_passwd_text);
			findViewById(R.id.ll_login_register_user_agreement).setVisibility(
					View.INVISIBLE);
			findViewById(R.id.ll_login_register_autobckup).setVisibility(
					View.GONE);
			// For a reset, the stored phone is split into ISO code and national number so the
			// fields are prefilled and the country picker is disabled.
			UserInfoModel infoModel = getModel(UserInfoModel.class);
			String phone = infoModel.appUserData().phone;
			if (!TextUtils.isEmpty(phone)) {
				Pair<String, String> phonePair = PhoneNumUtil
						.formatPhoneAndAreaCode(phone);
				if (phonePair != null) {
					Country country = CountryUtil.countryByISOCode(this,
							phonePair.first);
					if (country != null) {
						mCurrentCountry = country;
						// 重置密码页面把国家选择框灰掉
						mTvSelectCountry.setEnabled(false);
					}
					if (!TextUtils.isEmpty(phonePair.second)) {
						mEditPhoneNum.setText(phonePair.second);
					}
				}
			}
		}
		// 设置电话号码
		if (OPERATION_RESET_PASSWORD != mOperation) {
			// Skipped for reset so the number filled from user data above is not replaced by SIM
			// data.
			performPhone();
		}
		// With a number already filled in, focus goes straight to the pin field.
		if (TextUtils.isEmpty(mEditPhoneNum.getText().toString().trim())) {
			mEditPhoneNum.requestFocus();
		} else {
			mEditPinNum.requestFocus();
		}
		// Registered here and removed in onDestroy, so SMS pins reach onSMSPinReceived only while
		// this screen exists.
		SMSPinReceiver.addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes any pending countdown tick so it cannot update views after destruction.
		stopCountDown();
		SMSPinReceiver.removeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_country_code:
			selectCountry();
			break;
		case R.id.register_pin_confirm_btn:
			if (OPERATION_SIGNUP == mOperation){
				VLUmengAdapter.onActionEvent(this, "ClickSendPinCode",1);
			}
			if (mCbUserAgreement.isChecked()) {
				String phone = mEditPhoneNum.getText().toString().trim();
				if (TextUtils.isEmpty(phone)) {
					Toast.makeText(this, R.string.hint_input_phone_no,
							Toast.LENGTH_LONG).show();
				} else if (validateInput(phone)) {
					getPinCode();
				}
			} else {
				this.showAlertDialog(
						getString(R.string.info),
						getString(R.string.tip_user_agreement_unread), false,
						null);
			}
			break;
		case R.id.ib_register_info_edit_confirm:
			String pinCode = mEditPinNum.getText().toString().trim();
			if (TextUtils.isEmpty(pinCode) || !TextUtils.isDigitsOnly(pinCode)) {
				Toast.makeText(this, R.string.pin_input_hint,
						Toast.LENGTH_LONG).show();
			} else if(OPERATION_SIGNUP == mOperation){
				VLUmengAdapter.onActionEvent(this, "VerifyPinCode",1);
				if (mCbUserAgreement.isChecked()) {
					// The auto-backup choice is saved before the pin check, so it is stored even
					// if the check then fails.
					setAutoBckupEnable(mCbAutobackup.isChecked());
					checkPinForRegister(pinCode);
				} else {
					this.showAlertDialog(
							getString(R.string.info),
							getString(R.string.tip_user_agreement_unread), false,
							null);
				}
			}else if (OPERATION_FORGET_PASSWORD == mOperation
					|| OPERATION_RESET_PASSWORD == mOperation) {
				checkPinForResetPwd(pinCode);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.phone_register:
			mPhoneRegister.setFocusable(true);
			mPhoneRegister.setFocusableInTouchMode(true);
			mPhoneRegister.requestFocus();
			// 关闭软键盘
			hideKeyboard();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Writes to the "settingPrefs" file under the key exactly as spelled; commit writes
	 * synchronously on the calling thread.
	 */
	protected void setAutoBckupEnable(boolean enable) {
		VLDebug.logD("enable autobackup:" + enable);
		SharedPreferences sp = app().getSharedPreferences(
				"settingPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("enalbeAutoBackup", enable);
		editor.commit();
	}

	/**
	 * Tries SIM1, then SIM2, then the stored phone plus ISO code, and finally only the current
	 * country with an empty number field.
	 */
	private void performPhone() {
		Pair<String, String> phoneInfo = null;
		TelephonyInfo telInfo = TelephonyInfo
				.newInstance(getApplicationContext());
		String activePhone = PhoneNumUtil.processPhoneImsiPair(getApplicationContext(),
				telInfo.getImsiSIM1(), telInfo.getSIM1Number());
		mSimPhone1 = activePhone;
		if (TextUtils.isEmpty(activePhone)) {
			activePhone = PhoneNumUtil.processPhoneImsiPair(getApplicationContext(),
					telInfo.getImsiSIM2(), telInfo.getSIM2Number());
			// mSimPhone2 is assigned only on this path, i.e. when SIM1 gave no number.
			mSimPhone2 = activePhone;
		}
		if (!TextUtils.isEmpty(activePhone)) {

			phoneInfo = PhoneNumUtil.formatPhoneAndAreaCode(activePhone);
			// The country comes from CountryUtil.currentCountry, not from the area code returned
			// in phoneInfo.first.
			mCurrentCountry = CountryUtil.currentCountry(this);
		}
		if (phoneInfo == null) {
			UserInfoModel infoModel = getModel(UserInfoModel.class);
			String phone = infoModel.appUserData().phone;
			String countryIsoCode = infoModel.appUserData().countryISOCode;
			if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(countryIsoCode)) {
				phoneInfo = PhoneNumUtil.formatPhoneAndAreaCode(phone,
						countryIsoCode);
				mCurrentCountry = CountryUtil.countryByISOCode(this,
						countryIsoCode);
			} else {
				mCurrentCountry = CountryUtil.currentCountry(this);
			}
		}
		setCountryAndPhone(phoneInfo, mCurrentCountry);
	}

	/**
	 * Clears the number unless both parts of the pair are non-empty; the label shows
	 * mCurrentCountry's prefix, with the argument used only for the null check.
	 */
	private void setCountryAndPhone(Pair<String, String> phoneInfo,
			Country country) {
		if (phoneInfo == null || TextUtils.isEmpty(phoneInfo.first)
				|| TextUtils.isEmpty(phoneInfo.second)) {
			mEditPhoneNum.setText("");
		} else {
			mEditPhoneNum.setText(phoneInfo.second);
		}
		if (country != null) {
			mTvSelectCountry.setText("+" + mCurrentCountry.prefix);
		}
	}

	/**
	 * Shows a no-network alert when offline and returns the availability either way.
	 */
	public boolean checkNetworkStatOrAlert() {
		boolean isAavailable = NetworkStatUtils.isNetworkAvailable(this);
		if (!isAavailable) {
			showAlertDialog(getString(R.string.info),
					getString(R.string.nonetwork), false, null);
		}
		return isAavailable;
	}

	/**
	 * Returns true only when the country has a code, the number is non-empty, prefix plus number
	 * is a possible phone number and the network is up; e.g. prefix "1" and "5550100" are checked
	 * as "15550100".
	 */
	private boolean validateInput(String phone) {
		final String countryCode = mCurrentCountry.code;
		if (!TextUtils.isEmpty(countryCode)) {

			if (TextUtils.isEmpty(phone)) {
				Toast.makeText(this, R.string.hint_input_phone_no,
						Toast.LENGTH_LONG).show();
			} else {
				String mPhoneWithCountry = mCurrentCountry.prefix + phone;
				boolean isValid = PhoneNumUtil
						.validatePossiblePhone(mPhoneWithCountry);
				if (!isValid) {
					showAlertDialog(
							getString(R.string.info),
							getString(
									R.string.invalid_phone_no,
									"+" + mCurrentCountry.prefix + " " + phone),
							false, null);
				} else {
					// The country is persisted in three places before the network check, so it is
					// saved even when the method then returns false for being offline.
					CountryUtil.saveCountryCode(this, mCurrentCountry.code);
					CountryUtil.setCurCountry(mCurrentCountry);
					UserInfoModel infoModel = getModel(UserInfoModel.class);
					infoModel.appUserData().countryISOCode = mCurrentCountry.code;
					infoModel.appUserData().save();
					return checkNetworkStatOrAlert();
				}
			}
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, and only then is the superclass called.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// "CN" is used only when no data intent comes back; a data intent without the
				// extra gives a null ISO code.
				String countryIsoCode = "CN";
				if (data != null) {
					countryIsoCode = data
							.getStringExtra("extra_country_iso");
				}
				mCurrentCountry = CountryUtil.countryByISOCode(this,
						countryIsoCode);
				if (mCurrentCountry != null) {
					mTvSelectCountry.setText("+" + mCurrentCountry.prefix);
				}

				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Request code 1 and extra_from 1 match the case handled in onActivityResult.
	 */
	private void selectCountry() {
		Intent i = new Intent(this, CountrySelectionActivity.class);
		i.putExtra("extra_from", 1);
		startActivityForResult(i, 1);
	}

	/**
	 * Looks for a pin in recent SMS bodies and hands the first one found to onSMSPinReceived,
	 * which also clicks confirm.
	 */
	private void tryReadPinFromSmsInbox() {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(SMS_URI, null, null, null,
					"date desc");
			if (cursor != null) {
				int idxBody = cursor.getColumnIndex("body");
				String body = "";
				String pinCode = "";
				// 只检查最新的5条短信
				for (int i = 0; cursor.moveToNext() && i < 5; i++) {
					body = cursor.getString(idxBody);
					pinCode = MyTextUtil.parsePinCodeFromSms(body);
					if (!TextUtils.isEmpty(pinCode)) {
						onSMSPinReceived(pinCode);
						break;
					}
				}
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Created during field initialisation on the UI thread, so the countdown runs on the main
	 * thread and may touch views directly.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Each tick decrements first, then shows the value; from 60 the first tick shows 59, ticks
	 * repeat every second until 0, where resending is re-enabled and the value resets to TIMEOUT.
	 */
	private Runnable mCountDownRunner = new Runnable() {
		@Override
		public void run() {
			mValidSeconds--;
			String content = String.format(
					getString(R.string.pin_code_resend), mValidSeconds);
			mBtnSendPinNum.setText(content);
			mBtnSendPinNum.setTextColor(getResources().getColor(R.color.gray));
			if (mValidSeconds > 0) {
				mHandler.postDelayed(mCountDownRunner, 1000);
			} else {
				mBtnSendPinNum.setEnabled(true);
				mBtnSendPinNum.setText(getString(R.string.verify_resend));
				mBtnSendPinNum.setTextColor(getResources().getColor(
						R.color.btn_send_pin_sms_color));
				mValidSeconds = TIMEOUT;
			}
			// Polls the inbox on even values only, about every two seconds; the reset to 60 is
			// even, so a final poll runs after the countdown ends.
			if (!mIsPinAutoFilled && mValidSeconds % 2 == 0) {
				tryReadPinFromSmsInbox();
			}
		}
	};

	/**
	 * Shows the starting value and, when positive, disables the send button and schedules the
	 * first tick one second later.
	 */
	private void startCountDown() {
		String content = String.format(getString(R.string.pin_code_resend),
				mValidSeconds);
		mBtnSendPinNum.setText(content);
		if (mValidSeconds > 0) {
			mBtnSendPinNum.setTextColor(getResources().getColor(R.color.gray));
			mBtnSendPinNum.setEnabled(false);
			mHandler.postDelayed(mCountDownRunner, 1000);
		} else {
			mBtnSendPinNum.setEnabled(true);
			mBtnSendPinNum.setText(getString(R.string.verify_resend));
			mBtnSendPinNum.setTextColor(getResources().getColor(
					R.color.btn_send_pin_sms_color));
			mValidSeconds = TIMEOUT;
		}
	}

	/**
	 * Does not restore the button text or state; callers that stop early set the resend label and
	 * enable the button themselves.
	 */
	private void stopCountDown() {
		mHandler.removeCallbacks(mCountDownRunner);
		mValidSeconds = TIMEOUT;
	}

	/**
	 * Parses the pin and prefix plus number, then calls checkPin; on an accepted result it opens
	 * ResetPasswordActivity with the phone, pin and old password.
	 */
	private void checkPinForResetPwd(String pinCode) {
		showProgressDialog(null, getString(R.string.login_authing), false);
		String mPhoneNum = mEditPhoneNum.getText().toString().trim();
		String mPhoneWithCountry = mCurrentCountry.prefix + mPhoneNum;
		int pinCodeNum;
		// Each parse failure hides the progress dialog and returns before any network call.
		try {
			pinCodeNum = Integer.parseInt(pinCode);
		} catch (Exception e) {
			hideProgressDialog();
			showToast(getString(R.string.pin_input_error));
			return;
		}

		long phoneNo;
		try {
			phoneNo = Long.parseLong(mPhoneWithCountry);
		} catch (Exception e) {
			hideProgressDialog();
			showToast(getString(R.string.invalid_phone_no, mPhoneWithCountry));
			return;
		}

		final long fPhoneNo = phoneNo;
		final NetModel netModel = getModel(NetModel.class);

		netModel.lbs().checkPin(phoneNo, pinCodeNum,
				new ResResultListener<PCheckPINCodeRes>() {

					@Override
					public void onOpSuccess(PCheckPINCodeRes res) {
						// 200 and 409 both allow a reset; any other code is routed to onOpFailed
						// with request sequence 1.
						if (res.resCode == 200 || res.resCode == 409) {
							hideProgressDialog();

							// Only in reset mode must the account behind the number match the
							// logged-in uid; the forgotten-password flow skips this check.
							if (res.loginInfo.uid != netModel.sdkUserData().uid&&OPERATION_RESET_PASSWORD==mOperation) {
								showToast(getString(R.string.reset_pwd_uid_not_match));
								return;
							}
														
							String oldPasswdTemp = res.loginInfo.password;
							// An empty returned password stops the flow with the
							// reset_pwd_not_register message.
							if (oldPasswdTemp == null
									|| oldPasswdTemp.length() == 0) {
								showToast(getString(R.string.reset_pwd_not_register));
								return;
							}

							// 成功, 重置密码
							Intent intent = new Intent(PhoneRegisterActivity.this,
									ResetPasswordActivity.class);
							intent.putExtra("reset_passwd_phone",
									fPhoneNo);
							intent.putExtra("pin_code",
									pinCode);
							intent.putExtra("old_password",
									oldPasswdTemp);
							// This activity is not finished, so going back from the reset screen
							// returns here.
							PhoneRegisterActivity.this.startActivity(intent);
						} else {
							onOpFailed(1, res.resCode);
							return;
						}
					}

					@Override
					public void onOpFailed(int reqSeq, int reason) {
						hideProgressDialog();
						// Code 521 shows pin_input_error; 524 stops the countdown and re-enables
						// resend; anything else shows set_password_fail.
						if (reason == 521) {
							showToast(getString(R.string.pin_input_error));
						} else if (reason == 524) {
							stopCountDown();
							showToast(getString(R.string.pin_not_exist));
							mBtnSendPinNum.setEnabled(true);
							mBtnSendPinNum.setText(getString(R.string.verify_resend));
							mBtnSendPinNum.setTextColor(getResources().getColor(
									R.color.btn_send_pin_sms_color));
						} else {
							showToast(getString(R.string.set_password_fail));
						}
					}
				});
	}

	/**
	 * Verifies the pin for sign-up; 200 continues to profile setup, 409 offers direct login, and
	 * other codes fall through to onOpFailed.
	 */
	private void checkPinForRegister(String pinCode) {
		showProgressDialog(null, getString(R.string.login_authing), false);
		String mPhoneNum = mEditPhoneNum.getText().toString().trim();
		String mPhoneWithCountry = mCurrentCountry.prefix + mPhoneNum;
		long phoneNo;
		int pinCodeNum;

		// One try covers both parses, so an unparsable number also produces the pin_input_error
		// message.
		try {
			phoneNo = Long.parseLong(mPhoneWithCountry);
			pinCodeNum = Integer.parseInt(pinCode);
		} catch (Exception e) {
			hideProgressDialog();
			showToast(getString(R.string.pin_input_error));
			return;
		}

		final long fPhoneNo = phoneNo;

		final NetModel netModel = getModel(NetModel.class);

		netModel.lbs().checkPin(phoneNo, pinCodeNum,
				new ResResultListener<PCheckPINCodeRes>() {
					@Override
					public void onOpSuccess(PCheckPINCodeRes res) {
						PhoneRegisterActivity.this.hideProgressDialog();
						if (res.resCode == 200)// 注册成功
						{
							PhoneRegisterActivity.this.stopCountDown();
							UserRegisterInfo regInfo = new UserRegisterInfo();
							regInfo.phoneNo = fPhoneNo;
							regInfo.pinCode = pinCode;
							regInfo.tempCookie = res.loginInfo.cookie;
							// regMode is 2 when the pin came from SMS or the inbox poll and 1 when
							// typed; a pin auto-submitted by getPinCodeForLogin also counts as
							// typed.
							if (mIsPinAutoFilled) {
								regInfo.regMode = 2;
							} else {
								regInfo.regMode = 1;
							}
							mIsPinAutoFilled = false;
							PhoneRegisterActivity.this
									.gotoProfileActivity(regInfo);

							VLUmengAdapter.onActionEvent(VLApplication.instance(),
									"RegisterCnt", 1);
						} else if (res.resCode == 409)// 已经注册了
						{
							// Passes prefix plus national number as the string used for direct
							// login.
							handleRegisteredPhone(mPhoneWithCountry, true,
									res.loginInfo.cookie);
						} else {
							onOpFailed(1, res.resCode);
						}
					}

					@Override
					public void onOpFailed(int reqSeq, int reason) {
						PhoneRegisterActivity.this.hideProgressDialog();
						Toast.makeText(
								PhoneRegisterActivity.this,
								ResUtil.error2String(
										PhoneRegisterActivity.this, reason),
								Toast.LENGTH_LONG).show();
						// For 524 the countdown is stopped and resend re-enabled immediately,
						// besides the generic error toast above.
						if (reason == 524) {
							PhoneRegisterActivity.this.stopCountDown();
							mBtnSendPinNum.setEnabled(true);
							mBtnSendPinNum
									.setText(getString(R.string.verify_resend));
							mBtnSendPinNum.setTextColor(getResources()
									.getColor(R.color.btn_send_pin_sms_color));
						}
					}
				});
	}

	/**
	 * Shows a cancelable dialog whose confirm button logs in with the given number; cancelling
	 * leaves the user on this screen.
	 */
	private void handleRegisteredPhone(final String formattedPhone,
			boolean usePinCode, byte[] tempCookie) {
		// 显示弹出台
		View chooseView = View.inflate(this,
				R.layout.layout_already_register_dialog, null);
		final Dialog chooseDialog = new Dialog(this, R.style.AlertDialog);
		chooseDialog.setContentView(chooseView);
		chooseDialog.setCancelable(true);
		chooseView.findViewById(R.id.btn_reg_confirm_login)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loginDirectly(formattedPhone);
						chooseDialog.dismiss();
					}
				});
		chooseDialog.show();
	}

	/**
	 * Connects directly with the number, then loads the user's own info to choose between profile
	 * setup and the main screen.
	 */
	private void loginDirectly(final String formattedPhone) {
		showProgressDialog(null, getString(R.string.logining), false);
		final NetModel netModel = getModel(NetModel.class);
		netModel.linkd().connectLinkdDirecty(true, formattedPhone,
				new ResultListener() {
					@Override
					public void onOpSuccess() {
						PhoneRegisterActivity.this.hideProgressDialog();
						final UserInfoModel infoModel = PhoneRegisterActivity.this
								.getModel(UserInfoModel.class);
						// Cached app user data for a different uid is cleared before fetching the
						// profile.
						if (infoModel.appUserData().uid != netModel
								.sdkUserData().uid) {
							infoModel.appUserData().clear();
						}
						infoModel.fetchMyUserInfo(new ResultListener() {
							@Override
							public void onOpSuccess() {
								final PUserInfo myInfo = infoModel
										.myUserInfo();
								// If the server-side phone differs, it is overwritten with the
								// number used for login.
								if (!TextUtils.equals(myInfo.f8phone,
										formattedPhone)) {
									myInfo.f8phone = formattedPhone;
									infoModel.updateMyInfo(myInfo, null);
								}
								// An empty name sends the user to BasicSetupActivity with regMode
								// 4 and regType 2; otherwise all activities are finished and
								// MainActivity opens.
								if (TextUtils.isEmpty(myInfo.f2name)) {
									UserRegisterInfo regInfo = new UserRegisterInfo();
									regInfo.nickName = myInfo.f2name;
									regInfo.iconUrl = myInfo.f1head_icon_url;
									try {
										// A number that does not parse leaves phoneNo at its
										// default value.
										regInfo.phoneNo = Long
												.valueOf(formattedPhone);
									} catch (Exception e) {
									}
									regInfo.regMode = 4;
									Intent i = new Intent(
											PhoneRegisterActivity.this,
											BasicSetupActivity.class);
									i.putExtra(
											"yymeet_register_info",
											regInfo);
									i.putExtra("regType", 2);
									PhoneRegisterActivity.this
											.startActivity(i);
									PhoneRegisterActivity.this.finish();

								} else {
									// 登录成功, 跳到主界面
									VLApplication.instance()
											.finishAllActivies(null);
									startActivity(new Intent(
											PhoneRegisterActivity.this,
											MainActivity.class));
								}
							}

							@Override
							public void onOpFailed(int res) {
								// A failed profile fetch still counts as logged in and goes to the
								// main screen.
								VLApplication.instance().finishAllActivies(
										null);
								startActivity(new Intent(
										PhoneRegisterActivity.this,
										MainActivity.class));
							}
						});
					}

					@Override
					public void onOpFailed(int error) {
						PhoneRegisterActivity.this.hideProgressDialog();
						Toast.makeText(
								PhoneRegisterActivity.this
										.getApplicationContext(),
								ResUtil.error2String(
										PhoneRegisterActivity.this
												.getApplicationContext(),
										error), Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Finishes after starting profile setup so back does not return to pin entry.
	 */
	private void gotoProfileActivity(UserRegisterInfo registerInfo) {
		Intent i = new Intent(this, BasicSetupActivity.class);
		i.putExtra("yymeet_register_info", registerInfo);
		startActivity(i);
		finish();
	}

	/**
	 * Starts the 60-second countdown before requesting the pin, so the send button is disabled at
	 * once.
	 */
	private void getPinCode() {
		String mPhoneNum = mEditPhoneNum.getText().toString().trim();
		String mPhoneWithCountry = mCurrentCountry.prefix + mPhoneNum;
		if (TextUtils.isEmpty(mPhoneWithCountry)) {
			Toast.makeText(this, R.string.invalid_phone_no, Toast.LENGTH_LONG)
					.show();
		} else {
			mValidSeconds = 60;
			startCountDown();
			getPinCodeForLogin();
		}
	}

	private void getPinCodeForLogin() {
		final String mPhoneNum = mEditPhoneNum.getText().toString().trim();
		final String mPhoneWithCountry = mCurrentCountry.prefix + mPhoneNum;
		// Marked as locally checked when the full number equals one read from a SIM card.
		boolean tempChecked = false;
		if (mPhoneWithCountry.equals(mSimPhone1)
				|| mPhoneWithCountry.equals(mSimPhone2)) {
			tempChecked = true;
		}

		long phone;
		try {
			phone = Long.parseLong(mPhoneWithCountry);
		} catch (Exception e) {
			showToast(getString(R.string.invalid_phone_no, mPhoneWithCountry));
			return;
		}

		final boolean fLocalChecked = tempChecked;
		// fLocalChecked is sent along with the pin request.
		getModel(NetModel.class).lbs().getPin(phone, fLocalChecked,
				new ResResultListener<Integer>() {

					@Override
					public void onOpSuccess(Integer pin) {
						int ipin = pin.intValue();
						// A returned pin of 0 is only logged.
						if (ipin == 0) {
							VLDebug.logI("getPin return pin=0");
						} else {
							String spin = Integer.toString(ipin);
							// Only four-digit values are used; e.g. 123 becomes "123" and is
							// rejected with a warning.
							if (spin == null || spin.length() != 4) {
								VLDebug.logW("getPin return invalid:" + spin);
							} else {
								// In debug builds the returned pin is written into the field.
								if (VLDebug.DEBUG) {
									mEditPinNum.setText(spin);
								}

								// For a SIM-matched number in sign-up, the returned pin is checked
								// at once without user input.
								if (fLocalChecked && OPERATION_SIGNUP == mOperation) {
									Toast.makeText(
											PhoneRegisterActivity.this,
											R.string.register_phone_checked,
											Toast.LENGTH_LONG).show();
									checkPinForRegister(spin);
								}
							}
						}
					}

					@Override
					public void onOpFailed(int reqSeq, int code) {
						// Any code other than 522 stops the countdown and re-enables resend; 522
						// only shows pin_already_sent with the readable number and keeps the
						// countdown running.
						if (code != 522) {
							Toast.makeText(
									PhoneRegisterActivity.this,
									ResUtil.error2String(
											PhoneRegisterActivity.this, code),
									Toast.LENGTH_LONG).show();
							PhoneRegisterActivity.this.stopCountDown();
							mBtnSendPinNum.setEnabled(true);
							mBtnSendPinNum
									.setText(getString(R.string.verify_resend));
							mBtnSendPinNum.setTextColor(getResources().getColor(
									R.color.btn_send_pin_sms_color));
						} else {
							Toast.makeText(
									PhoneRegisterActivity.this,
									getString(
											R.string.pin_already_sent,
											PhoneNumUtil.formatWithAreaCodeForReadable(
													mPhoneWithCountry,
													mCurrentCountry.code)),
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	@Override
	public void onSMSPinReceived(String pinCode) {
		if (!TextUtils.isEmpty(pinCode)) {

			mIsPinAutoFilled = true;
			mEditPinNum.setText(pinCode);

			if (mBtnConfirm != null) {
				mBtnConfirm.performClick();
			}
		}
	}

	/**
	 * Treats a gap of more than 100 pixels between root and container height as an open keyboard;
	 * e.g. 1920 against 1100 is 820, so the sign-up rows are hidden.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {

			int rootViewHeight = mPhoneRegister.getRootView().getHeight();
			int viewHeight = mPhoneRegister.getHeight();

			if ((rootViewHeight - viewHeight) > 100) {
				if (OPERATION_SIGNUP == mOperation) {
					// 说明视图变化了,键盘弹起来了，隐藏相应组件
					hiddenOrShowCheckbox(false);
				}
			} else {
				// Showing only makes rows visible in sign-up; in other modes this pass sets them
				// GONE.
				hiddenOrShowCheckbox(true);
			}
		}
	};
	private ResizeNotifyScrollView mResizeScrollView;

	/**
	 * Taller content hides the sign-up rows and shorter content shows them; an unchanged height
	 * does nothing.
	 */
	@Override
	public void onResizeNotifyScrollViewSizeChanged(int w, int h, int oldw,
			int oldh) {
		if (h > oldh) {
			if (OPERATION_SIGNUP == mOperation) {
				hiddenOrShowCheckbox(false);
			}
		} else if (oldh > h) {
			hiddenOrShowCheckbox(true);
		}
	}

	/**
	 * Rows are VISIBLE only when show is true in sign-up mode; every other combination sets them
	 * GONE.
	 */
	private void hiddenOrShowCheckbox(boolean show) {
		findViewById(R.id.ll_login_register_user_agreement).setVisibility(
				show && OPERATION_SIGNUP == mOperation ? View.VISIBLE
						: View.GONE);
		findViewById(R.id.ll_login_register_autobckup).setVisibility(
				show && OPERATION_SIGNUP == mOperation ? View.VISIBLE
						: View.GONE);
	}
}
