/*
 * Shows the signed-in user's profile in an editable form and saves changes when confirm is tapped.
 * Confirm validates the fields, then copies the stored PUserInfo and applies only the changed
 * fields to the copy. The copy is sent through UserInfoModel, and the stored info is replaced only
 * after success. A newly uploaded avatar skips this path: its URL is written into the stored info
 * and sent at once. A later confirm therefore sees no avatar change.
 */
package com.yy.yyalbum.uinfo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.cmn.PUserInfo;
import com.yy.yyalbum.setavatar.SetAvatarBaseActivity;
import com.yy.yyalbum.sns.bind.SNS;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.util.MyTextUtil;
import com.yy.yyalbum.util.Pinyin;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

public class EditProfileActivity extends SetAvatarBaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private DefaultRightTopBar mTopbar;
	private PUserInfo mMyInfo;
	private PUserInfo mTempMyInfo;

	private View mLlAvatar;
	private CircleImageView mAvatarView;
	private EditText mEtName;
	private EditText mEtIntro;
	private EditText mEtMail;
	private TextView mTvPhone;
	private ImageButton mBtnConfirm;
	private RadioGroup mRgGender;
	private View mPhonePanel;
	private View mPhoneDivider;

	private boolean mLastUpdateFailed = false;

	// 头像上传成功的返回结果
	private String mUploadedUrl;

	private int mSelGender = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_profile);

		mTopbar = (DefaultRightTopBar) findViewById(R.id.topbar);
		// Only the title is skipped when the layout has no top bar; every other view looked up
		// here is used without a check.
		if (mTopbar != null) mTopbar.setTitle(R.string.edit_user_profile);

		mLlAvatar = findViewById(R.id.ll_avatar);
		mAvatarView = (CircleImageView) findViewById(R.id.user_avatar);
		mEtName = (EditText) findViewById(R.id.et_name);
		mEtIntro = (EditText) findViewById(R.id.et_intro);
		mEtMail = (EditText) findViewById(R.id.et_mail);
		mTvPhone = (TextView) findViewById(R.id.et_phone);
		mBtnConfirm = (ImageButton) findViewById(R.id.btn_comfirm);
		mRgGender = (RadioGroup) findViewById(R.id.rg_gender);
		mPhonePanel = findViewById(R.id.phone_panel);
		mPhoneDivider = findViewById(R.id.phone_divider);

		// 第三方登录的账号隐藏手机号
		String yyName = getModel(NetModel.class).sdkUserData().name;
		if(SNS.getSNSnsType(yyName) != null){
			mPhonePanel.setVisibility(View.GONE);
			mPhoneDivider.setVisibility(View.GONE);
		}
		// The gender listener is attached after initUIData, so the initial check() does not set
		// mSelGender. It stays -1 until the user picks a gender, and gender is then left out of
		// the change check.
		initUIData();

		mLlAvatar.setOnClickListener(this);
		mAvatarView.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
		mRgGender.setOnCheckedChangeListener(this);
	}

	private void initUIData() {
		mMyInfo = getModel(UserInfoModel.class).myUserInfo();
		// Without stored user info the screen closes before filling any field.
		if (mMyInfo == null) {
			finish();
			return;
		}

		if (!TextUtils.isEmpty(mMyInfo.f1head_icon_url)) {
			mAvatarView.setImageUrl(mMyInfo.f1head_icon_url);
		} else {
			mAvatarView.setImageResource(R.drawable.album_headicon);
		}

		mEtName.setText(mMyInfo.f2name);
		mEtIntro.setText(mMyInfo.f9brief_intro);
		mEtMail.setText(mMyInfo.f7mail_addr);

		if (MyTextUtil.isEmpty(mMyInfo.f8phone)) {
			mPhonePanel.setVisibility(View.GONE);
			mPhoneDivider.setVisibility(View.GONE);
		} else {
			// A stored number without a leading plus gets one for display only: "12345" shows as
			// "+12345".
			if (!mMyInfo.f8phone.startsWith("+")) {
				mTvPhone.setText("+" + mMyInfo.f8phone);
			} else {
				mTvPhone.setText(mMyInfo.f8phone);
			}
		}

		// 0: 男, 1: 女
		if (mMyInfo.f4sex == 0) {
			// A sex of 0 checks male, and every other value checks female.
			mRgGender.check(R.id.rb_male);
		} else {
			mRgGender.check(R.id.rb_female);
		}

	}

	private boolean getResultData() {

		try {
			// Edits go into a clone so mMyInfo keeps the server state until the update succeeds.
			// If cloning fails, mMyInfo itself is edited.
			mTempMyInfo = (PUserInfo) mMyInfo.clone();
		} catch (CloneNotSupportedException e) {
			mTempMyInfo = mMyInfo;
		}

		boolean hasChange = false;

		if (!TextUtils.isEmpty(mUploadedUrl) && !mUploadedUrl.equals(mTempMyInfo.f1head_icon_url)) {
			mTempMyInfo.f1head_icon_url = mUploadedUrl;
			hasChange = true;
		}

		String name = mEtName.getText().toString();
		// An empty name is ignored and the old one kept. A changed name also recomputes the stored
		// pinyin.
		if (!TextUtils.isEmpty(name) && !name.equals(mTempMyInfo.f2name)) {
			mTempMyInfo.f2name = name;
			mTempMyInfo.f3name_pinyin = Pinyin.getPinYin(this, name);
			hasChange = true;
		}

		String intro = mEtIntro.getText().toString();
		// Unlike the name, an empty intro or mail is accepted and replaces the old value.
		if (!intro.equals(mTempMyInfo.f9brief_intro)) {
			mTempMyInfo.f9brief_intro = intro;
			hasChange = true;
		}

		String mail = mEtMail.getText().toString();
		if (!mail.equals(mTempMyInfo.f7mail_addr)) {
			mTempMyInfo.f7mail_addr = mail;
			hasChange = true;
		}
		if (mSelGender != -1 && mSelGender != mTempMyInfo.f4sex) {
			mTempMyInfo.f4sex = mSelGender;
			hasChange = true;
		}
		return hasChange;
	}

	private boolean checkResult() {
		boolean result = false;

		// Nickname status 1 and 2 each show their own toast, and any other status passes; checks
		// stop at the first failure.
		int status = Utils.checkNickname(mEtName.getText().toString());
		if (status == 1) {
			showToast(R.string.invalid_name_with_space);
		} else if (status == 2) {
			showToast(R.string.invalid_name_length);
		} else if (!Utils.checkBriefIntro(mEtIntro.getText().toString())) {
			showToast(R.string.invalid_intro_length);
		} else if (mEtMail.getText().toString().length() > 0 && !Utils.checkEmail(mEtMail.getText().toString())) {
			showToast(R.string.invalid_email);
		} else {
			result = true;
		}

		return result;
	}

	private void handleResult() {
		if (!checkResult()) {
			return;
		}

		boolean hasChange = getResultData();

		// After a failed update, confirm resends the same edits even when nothing new changed, so
		// the user can retry by tapping again.
		if (hasChange || mLastUpdateFailed) {
			showProgressDialog(getString(R.string.please_wait), getString(R.string.op_running), false);

			getModel(UserInfoModel.class).updateMyInfo(mTempMyInfo, new ResultListener() {
				@Override
				public void onOpSuccess() {
					// The sent copy becomes the stored info, and RESULT_OK tells the caller that
					// the profile changed.
					mMyInfo = mTempMyInfo;
					hideProgressDialog();
					EditProfileActivity.this.setResult(RESULT_OK);
					finish();
				}

				@Override
				public void onOpFailed(int res) {
					// The screen stays open with the edited fields intact, and the error code is
					// turned into a message.
					mLastUpdateFailed = true;
					hideProgressDialog();
					EditProfileActivity.this.showToast(ResUtil.error2String(EditProfileActivity.this, res));
				}
			});
		} else {
			finish();
		}

	}

	@Override
	public void onClick(View v) {
		if (v == mLlAvatar || v == mAvatarView) {
			startSetAvatar(null);
		} else if (v == mBtnConfirm) {
			handleResult();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == mRgGender) {
			if (checkedId == R.id.rb_male) {
				mSelGender = 0;
			} else {
				mSelGender = 1;
			}
		}
	}

	@Override
	protected void onUploadAvatarSuc(Bitmap bmp, final String bigUrl, final String thumbUrl) {
		super.onUploadAvatarSuc(bmp, bigUrl, thumbUrl);

		// The local bitmap, when given, is shown first; the thumbnail URL then loads over it. Only
		// the thumbnail URL is kept, and the big URL is not used here.
		if (bmp != null) {
			mAvatarView.setImageBitmap(bmp);
		}
		mAvatarView.setImageUrl(thumbUrl);
		mUploadedUrl = thumbUrl;

		updateMyAvatarUrl();
	}

	private void updateMyAvatarUrl() {
		// The URL goes straight into mMyInfo and is sent with no result listener. RESULT_OK is set
		// so the caller refreshes even if the user leaves without confirming.
		if (!TextUtils.isEmpty(mUploadedUrl) && !mUploadedUrl.equals(mMyInfo.f1head_icon_url)) {
			mMyInfo.f1head_icon_url = mUploadedUrl;
			getModel(UserInfoModel.class).updateMyInfo(mMyInfo, null);
			setResult(RESULT_OK);
		}
	}
}
