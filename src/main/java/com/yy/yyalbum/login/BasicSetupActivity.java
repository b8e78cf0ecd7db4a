/*
 * Collects a nickname, gender, avatar and, for phone sign-up, a password after registration, then
 * completes sign-up. onCreate reads the UserRegisterInfo and the registration type from the intent
 * and prefills the fields. The avatar buttons start the inherited avatar flow, whose result
 * arrives in onUploadAvatarSuc. The confirm button validates the input, copies it into
 * mRegisterInfo and calls finishPhoneSignup, which registers over the network, or finish3rdSignup.
 * Both paths save the profile through saveLoginedInfo, close all activities and open MainActivity.
 */
package com.yy.yyalbum.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.PwdUtils;
import com.yy.sdk.udata.YYError;
import com.yy.sdk.user.UInfoConverter;
import com.yy.yyalbum.R;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.cmn.PUserInfo;
import com.yy.yyalbum.setavatar.SetAvatarBaseActivity;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.util.Pinyin;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLUmengAdapter;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

import java.util.HashMap;

public class BasicSetupActivity extends SetAvatarBaseActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * This intent extra holds one of the REGTYPE_ values. A missing extra means REGTYPE_PHONE.
     */
    public static final String EXTRA_REGTYPE = "regType";
    public static final int REGTYPE_PHONE = 0;
    public static final int REGTYPE_3RDPARTY = 1;
    public static final int REGTYPE_LOGIN = 2;
	
    private DefaultRightTopBar mTopbar;
    private LinearLayout mBasicSetup;
    private CircleImageView mHiHeadIcon;
    private EditText mEtNicknam;
    private EditText mEtPassword;
    private RadioGroup mRgGender;
    private RadioButton mRgMale;
    private RadioButton mRgFemale;
    private ImageButton mConfirm;
    private View mPwdPanel;
    
    /**
     * Thumbnail URL, later sent as data1 and saved as the head icon. It starts as the registration
     * info's icon URL when that is not empty.
     */
    private String mHeadIconUrl;
    /**
     * Large avatar URL. It is set only by a successful upload and is sent inside the data2 JSON.
     */
    private String mBigUrl;
    private UserRegisterInfo mRegisterInfo;
    private int mRegType = REGTYPE_PHONE;
	
	// ----------------- SetAvatarBaseActivity impl -----------------------------
    @Override
    protected boolean needCheckLoginInfo() {
        return false;
    }
    
	// ----------------- Activity impl -----------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_basic_setup);
	    
	    
	    mTopbar = (DefaultRightTopBar)findViewById(R.id.basic_setup_topbar);
		if (mTopbar != null) {
			mTopbar.setBackBtnVisibility(View.INVISIBLE);
			mTopbar.setTitle(R.string.basice_setup_title);
		}

		mBasicSetup = (LinearLayout)findViewById(R.id.basic_setup);
		mBasicSetup.setOnTouchListener(this);
		mHiHeadIcon = (CircleImageView)findViewById(R.id.iv_setup_image_avatar);
		mHiHeadIcon.setOnClickListener(this);
		View btnEdit = findViewById(R.id.ib_setup_image_edit);
		btnEdit.setOnClickListener(this);

		mEtNicknam = (EditText)findViewById(R.id.et_setup_nickname);
		mEtNicknam.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String nickName = s.toString().trim();
				if(!TextUtils.isEmpty(nickName)){
					mEtNicknam.setError(null, null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Confirm gets theme_purple only when both the nickname and the password are
				// non-empty after trimming, and theme_purple2 otherwise. This changes only the
				// colour; the click is never disabled.
				String nickName = mEtNicknam.getText().toString().trim();
				String passWord = mEtPassword.getText().toString().trim();
				if(!TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(passWord)){
					mConfirm.setBackgroundColor(getResources().getColor(R.color.theme_purple));
				}else{
					mConfirm.setBackgroundColor(getResources().getColor(R.color.theme_purple2));
				}
				// Third-party sign-up hides the password field, so the colour is recomputed from
				// the nickname alone and overrides the result above.
				if(mRegType == REGTYPE_3RDPARTY){
					if(!TextUtils.isEmpty(nickName)){
						mConfirm.setBackgroundColor(getResources().getColor(R.color.theme_purple));
					}else{
						mConfirm.setBackgroundColor(getResources().getColor(R.color.theme_purple2));
					}
				}
			}

		});
		mRgGender = (RadioGroup)findViewById(R.id.rg_setup_gender);
		mRgMale = (RadioButton)findViewById(R.id.rb_setup_male);
		mRgFemale = (RadioButton)findViewById(R.id.rb_setup_female);
		mRgGender.setOnClickListener(this);
		
		mEtPassword = (EditText)findViewById(R.id.et_setup_pw);
		mEtPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String passWord = s.toString().trim();
				if(!TextUtils.isEmpty(passWord)){
					mEtPassword.setError(null, null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String nickName = mEtNicknam.getText().toString().trim();
				String passWord = mEtPassword.getText().toString().trim();
				if(!TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(passWord)){
					mConfirm.setBackgroundColor(getResources().getColor(R.color.theme_purple));
				}else{
					mConfirm.setBackgroundColor(getResources().getColor(R.color.theme_purple2));
				}
			}

		});
		mConfirm = (ImageButton)findViewById(R.id.setup_edit_confirm_btn);
		// Confirm starts in the not-ready colour because both fields begin empty. A prefilled
		// nickname later triggers the watcher.
		mConfirm.setBackgroundColor(getResources().getColor(R.color.theme_purple2));
		mConfirm.setOnClickListener(this);
		
		// mRegisterInfo is used below without a null check, so callers must always pass this
		// extra.
		mRegisterInfo = (UserRegisterInfo) getIntent().getParcelableExtra("yymeet_register_info");
		mRegType = getIntent().getIntExtra(EXTRA_REGTYPE, REGTYPE_PHONE);
        VLDebug.logD("regInfo:" + mRegisterInfo);
		// Third-party and login flows need no password, so the password panel is hidden. They also
		// skip the password check in onClick.
		if(mRegType == REGTYPE_3RDPARTY || mRegType == REGTYPE_LOGIN){
			mPwdPanel = findViewById(R.id.ll_setup_pw);
			mPwdPanel.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(mRegisterInfo.nickName)) {
			// setText fires the nickname watcher, which reads mEtPassword and mConfirm, so this
			// call must stay after both of them are assigned.
			mEtNicknam.setText(mRegisterInfo.nickName);
		}
        if (!TextUtils.isEmpty(mRegisterInfo.iconUrl)) {
            mHeadIconUrl = mRegisterInfo.iconUrl;
            mHiHeadIcon.setImageUrl(mRegisterInfo.iconUrl);
        }
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
		// Leaving setup with back also logs out through the inherited NetModel.
		mNetModel.logout(null);
	}
	// ---------------------implements OnClickListener------------------

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_setup_image_avatar:
		case R.id.ib_setup_image_edit:
			// Passes the registration's temporary cookie to the avatar flow. Its result arrives in
			// onUploadAvatarSuc.
			this.startSetAvatar(mRegisterInfo.tempCookie);
			break;
			
		case R.id.setup_edit_confirm_btn:
			String nickName = mEtNicknam.getText().toString().trim();
			// An empty nickname and a one-character nickname both get the same
			// at-least-2-characters message.
			if(TextUtils.isEmpty(nickName)){
				Toast.makeText(this, "输入的昵称至少2位字符", Toast.LENGTH_LONG).show();
				break;
			}
			
			if (nickName.length() < 2 ) {
                Toast.makeText(this, "输入的昵称至少2位字符", Toast.LENGTH_LONG).show();
                break;
            }
			// -1 means no choice was made; male maps to 0 and female to 1. If neither button is
			// checked, the sex prompt is shown and nothing is submitted.
			int gender = -1;
			if(mRgMale.isChecked()){
				gender =0;
			}
			if(mRgFemale.isChecked()){
				gender = 1;
			}
			if (gender == -1) {
				showToast(R.string.basice_setup_select_sex);
				break;
			}
			VLUmengAdapter.onActionEvent(this, "FinishBasicSetting", 1);
			// These fields are written before the password check, so a rejected password still
			// leaves them updated in mRegisterInfo.
			mRegisterInfo.gender = gender;
			mRegisterInfo.nickName = nickName;
			mRegisterInfo.iconUrl = mHeadIconUrl;
			mRegisterInfo.iconUrlBig = mBigUrl;
			// Only phone sign-up needs a password, of at least 6 characters after trimming. Every
			// other type, including REGTYPE_LOGIN, goes to finish3rdSignup.
			if(mRegType == REGTYPE_PHONE){
			    String passWord = mEtPassword.getText().toString().trim();
                if(TextUtils.isEmpty(passWord) || passWord.length() < 6){
                    Toast.makeText(this, "输入的密码至少6位字符", Toast.LENGTH_LONG).show();
                    break;
                }
                finishPhoneSignup();
			}else{
				finish3rdSignup();
			}
			break;

		default:
			break;
		}
	}

	// ---------------------implements OnTouchListener------------------
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.basic_setup:
			// Making the container focusable and focusing it pulls focus off the text fields
			// before the keyboard is hidden.
			mBasicSetup.setFocusable(true);
			mBasicSetup.setFocusableInTouchMode(true);
			mBasicSetup.requestFocus();
			hideKeyboard();
			break;

		default:
			break;
		}
		// Returning false lets the touch go on to normal handling.
		return false;
	}

	@Override
    protected void onUploadAvatarSuc(Bitmap bmp,String bigUrl, String thumbUrl) {
	    // Both URLs are kept for the confirm step. When a bitmap is given it is shown at once, and
	    // then the thumbnail URL is set on the same view.
	    mHeadIconUrl = thumbUrl;
	    mBigUrl = bigUrl;
	    if (bmp != null)
	        mHiHeadIcon.setImageBitmap(bmp);
        mHiHeadIcon.setImageUrl(thumbUrl);
	    super.onUploadAvatarSuc(bmp, bigUrl,thumbUrl);
    }

	// ---------------------Other Methods------------------
    private void finishPhoneSignup() {
        // only register modes 1 and 2 register by phone here
        if (mRegisterInfo.regMode != 1 && mRegisterInfo.regMode != 2)
            return;

        String newpass = mEtPassword.getText().toString();
        final String passwdMd5 = PwdUtils.md5(newpass);

        // The profile fields travel with the registration request. data2 holds JSON of the gender
        // and the big avatar URL, data1 holds the thumbnail only when one exists, and the password
        // is sent only as its MD5.
        HashMap<String, String> infos = new HashMap<String, String>();
        infos.put("nick_name", mRegisterInfo.nickName);
        infos.put("telphone", String.valueOf(mRegisterInfo.phoneNo));
        String json = UInfoConverter.composeContactBasicInfoJson(mRegisterInfo.gender, null, mRegisterInfo.iconUrlBig);
        infos.put("data2", json);
        if (!TextUtils.isEmpty(mRegisterInfo.iconUrl))
            infos.put("data1", mRegisterInfo.iconUrl);
        infos.put("user_password", passwdMd5);
        
        showProgressDialog(null, getString(R.string.logining), false);

        final NetModel netModel = getModel(NetModel.class);
        // forceRegister is an int flag; only the value 1 becomes true.
        netModel.linkd().connectWithPinCodeRegister(true, mRegisterInfo.phoneNo, mRegisterInfo.pinCode.getBytes(), (mRegisterInfo.forceRegister == 1) ? true : false, infos,
                mRegisterInfo.inviteCode, new ResultListener() {
            @Override
            public void onOpSuccess() {
                hideProgressDialog();
                // kept like a password login's, so the privacy album can check it
                netModel.sdkUserData().setPasswordMd5(passwdMd5);

                UserInfoModel infoModel = getModel(UserInfoModel.class);
                // If the cached app user data belongs to a different uid than the newly registered
                // session, it is cleared so the earlier account's data is not reused.
                if (infoModel.appUserData().uid != netModel.sdkUserData().uid)
                    infoModel.appUserData().clear();

                saveLoginedInfo(mRegisterInfo);

                VLApplication.instance().finishAllActivies(null);
                BasicSetupActivity.this.startActivity(new Intent(BasicSetupActivity.this, MainActivity.class));
            }

            @Override
            public void onOpFailed(int error) {
                hideProgressDialog();
                
                Toast.makeText(BasicSetupActivity.this, ResUtil.error2String(BasicSetupActivity.this, error), Toast.LENGTH_LONG).show();
                // A missing pin code sends the user back to PhoneRegisterActivity and closes this
                // screen. Any other error only shows the toast and leaves the form open for
                // another try.
                if (error == YYError.RES_PIN_NOEXIST) {
                    Intent intent = new Intent(BasicSetupActivity.this,PhoneRegisterActivity.class);
                    BasicSetupActivity.this.startActivity(intent);
                    BasicSetupActivity.this.finish();
                }
            }
        });
    }
	
	private void finish3rdSignup() {
		// No network call happens here: the profile is saved through UserInfoModel and the app
		// goes straight to MainActivity.
		saveLoginedInfo(mRegisterInfo);
		VLApplication.instance().finishAllActivies(null);
		BasicSetupActivity.this.startActivity(new Intent(BasicSetupActivity.this, MainActivity.class));
	}

    private void saveLoginedInfo(UserRegisterInfo regInfo) {
        // Overwrites the stored profile with the values in mRegisterInfo. The pinyin is derived
        // from the nickname, the birthdate is reset to 0, and the link, mail and intro fields are
        // set to null.
        UserInfoModel infoModel = getModel(UserInfoModel.class);
        PUserInfo myInfo = infoModel.myUserInfo();
        myInfo.f1head_icon_url = mRegisterInfo.iconUrl;
        myInfo.f2name = mRegisterInfo.nickName;
        myInfo.f3name_pinyin = Pinyin.getPinYin(this, myInfo.f2name);
        myInfo.f4sex = mRegisterInfo.gender;
        myInfo.f5birthdate = 0;
        myInfo.f6link = null;
        myInfo.f7mail_addr = null;
        // The phone number is written only when it is positive, so a sign-up without one keeps the
        // existing phone value.
        if (mRegisterInfo.phoneNo > 0)
            myInfo.f8phone = String.valueOf(mRegisterInfo.phoneNo);
        myInfo.f9brief_intro = null;

        infoModel.updateMyInfo(myInfo, null);
    }
}
