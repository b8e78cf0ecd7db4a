/*
 * Drives the login screen, offering phone-number-and-password login plus third-party OAuth login
 * through the SNSYY, SNSQQ and SNSSinaWeibo platforms. onCreate picks between a new-account layout
 * (phone and password) and a returning-user layout (stored avatar and name, password only), then
 * prefills country and phone from the SIM or from saved user data. Password login goes through
 * doLogin(), and OAuth login goes through configSNSCallback, then a per-platform callback that
 * fetches the profile, then the OAuth doLogin or doLoginYY. After the server accepts the
 * credentials, the user's info is fetched, and the flow either opens BasicSetupActivity to finish
 * a profile or closes every activity and opens MainActivity. The fields mSnsType,
 * mUserInfoNickname and mUserInfoHeadUrl carry state between the asynchronous steps.
 */
package com.yy.yyalbum.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.AppUserData;
import com.yy.sdk.udata.PwdUtils;
import com.yy.sdk.util.DeviceInfo;
import com.yy.sdk.util.PhoneNumUtil;
import com.yy.sdk.util.TelephonyInfo;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.cmn.PUserInfo;
import com.yy.yyalbum.sns.Constants;
import com.yy.yyalbum.sns.bind.SNS;
import com.yy.yyalbum.sns.bind.SNSBase;
import com.yy.yyalbum.sns.bind.SNSCallback;
import com.yy.yyalbum.sns.bind.SNSException;
import com.yy.yyalbum.sns.bind.SNSType;
import com.yy.yyalbum.sns.bind.Utils;
import com.yy.yyalbum.sns.share.sinaweibo.UsersAPI;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.ui.ResizeNotifyScrollView;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLHttpClient;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLUmengAdapter;
import com.yy.yyalbum.vl.VLUtils;
import com.yy.yyalbum.widget.ClickSpan;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login mode comes from the LOGIN_MODE intent extra and decides which fields are shown and
 * which name is sent to the server.
 */
@SuppressWarnings("ALL")
public class LoginByAllActivity extends YYAlbumBaseActivity implements View.OnClickListener, ResizeNotifyScrollView.ResizeNotifyScrollViewCallback {
    /**
     * Intent extra key whose value is MODE_OLD or MODE_NEW; it is read in onCreate and set when
     * "change account" restarts this screen.
     */
    public static final String LOGIN_MODE = "login_mode";
    public static final String MODE_OLD = "old";
    public static final String MODE_NEW = "new";
    /**
     * Bundle key under which mSnsType survives recreation of the activity.
     */
    private static final String SNS_TYPE_KEY = "sns_type_key";

    private DefaultRightTopBar mTopbar;
    private EditText         mEtPhone;
    private EditText         mEtPw;
    private TextView         mTvCode;
    private LinearLayout     mLlPhoneNumber;
    private TextView         mTvForget;
    private TextView         mTvSignup;
    private ImageButton      mBtnLogin;
    private ResizeNotifyScrollView mResizeScrollView;
    private View mLlLoginYy,mLlLoginQq,mLlLoginWb;
    private LinearLayout     mLlForgetOrSignup;
    private RelativeLayout   mDivider;

    /**
     * Country whose dialing prefix is put in front of the typed phone number; performPhone and the
     * country picker result set it.
     */
    private Country  mCurrentCountry;
    private String  userLoginMode;
    private RelativeLayout mRlHeadIcon;
    private CircleImageView mHeadIcon;
    private TextView mUserName;

    /**
     * Platform chosen by the last OAuth button tap; the SNS callback and onActivityResult read it
     * later, so it must be set before configSNSCallback runs.
     */
    private SNSType mSnsType;

    /**
     * Profile values taken from the OAuth platform; they start empty and feed the registration
     * info when the account is new or has no name.
     */
    private String mUserInfoHeadUrl = "";
    private String mUserInfoNickname =  "";

    /**
     * Returns false so the base activity's login-info check is not applied to this screen.
     */
    @Override
    protected boolean needCheckLoginInfo() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Tapping the background hides the keyboard; returning false lets the touch continue to
        // other handlers.
        findViewById(R.id.background).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        mTopbar = (DefaultRightTopBar) findViewById(R.id.tb_topbar);
        if (mTopbar != null) {
            mTopbar.setBackBtnVisibility(View.INVISIBLE);
            mTopbar.setTitle(R.string.login);
        }

        mLlPhoneNumber = (LinearLayout) findViewById(R.id.ll_phone_number);
        mLlForgetOrSignup = (LinearLayout) findViewById(R.id.ll_singup_or_forget);
        mDivider = (RelativeLayout)findViewById(R.id.divider_3);

        mHeadIcon = (CircleImageView) findViewById(R.id.head_image);
        mUserName = (TextView) findViewById(R.id.tv_user_name);
        mUserName.setOnClickListener(this);
        mRlHeadIcon = (RelativeLayout) findViewById(R.id.rl_head_icon);

        mResizeScrollView = (ResizeNotifyScrollView) findViewById(R.id.resizescrollview);
        mResizeScrollView.setCallback(this);

        // When the extra is absent, this value is null, and only the empty-name check below
        // replaces it.
        userLoginMode = getIntent().getStringExtra(LOGIN_MODE);
        VLDebug.logD("user login mode:"+userLoginMode);
        // With no stored login name there is no returning user to show, so the screen is forced
        // into MODE_NEW whatever the intent asked for.
        String loginName = getModel(NetModel.class).sdkUserData().name;
        if (TextUtils.isEmpty(loginName)) {
            userLoginMode = MODE_NEW;
        }
        // New mode needs the phone row; old mode shows the saved avatar and name and hides the
        // phone row, because the login name comes from stored SDK data.
        if (userLoginMode.equals(MODE_NEW)) {
            mRlHeadIcon.setVisibility(View.GONE);
            mLlPhoneNumber.setVisibility(View.VISIBLE);
        }else {
            UserInfoModel infoModel = getModel(UserInfoModel.class);
            mHeadIcon.setImageUrl(infoModel.appUserData().headIcon);
            mUserName.setVisibility(View.VISIBLE);
            mUserName.setText(infoModel.appUserData().name);
            mLlPhoneNumber.setVisibility(View.GONE);
            mDivider.setVisibility(View.GONE);
        }

        mTvCode = (TextView) findViewById(R.id.tv_country_code);
        mTvCode.setOnClickListener(this);
        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The login button turns theme_purple only when both trimmed fields are non-empty;
                // otherwise it stays theme_purple2.
                String valuePw = mEtPw.getText().toString().trim();
                String valuePm = mEtPhone.getText().toString().trim();
                if (!TextUtils.isEmpty(valuePm) && !TextUtils.isEmpty(valuePw)) {
                    mBtnLogin.setBackgroundColor(getResources().getColor(R.color.theme_purple));
                } else {
                    mBtnLogin.setBackgroundColor(getResources().getColor(R.color.theme_purple2));
                }
            }
        });
        mEtPhone.getSelectionStart();

        mEtPw = (EditText) findViewById(R.id.et_passwd);
        mEtPw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before every password keystroke. In new mode it shows a toast while the
                // phone field is unfocused and its trimmed text is not exactly 11 characters, so
                // typing the password after a 10-digit number gives a toast on each keystroke.
                if (!mEtPhone.isFocused()) {
                    if (userLoginMode.equals(MODE_NEW)
                            && mEtPhone.getText().toString().trim().length() != 11) {
                        Toast.makeText(LoginByAllActivity.this, R.string.hint_true_phone_no, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In old mode the phone field is hidden, so the password alone decides the button
                // colour.
                if (userLoginMode.equals(MODE_NEW)) {
                    String valuePw = mEtPw.getText().toString().trim();
                    String valuePm = mEtPhone.getText().toString().trim();
                    if (!TextUtils.isEmpty(valuePm) && !TextUtils.isEmpty(valuePw)) {
                        mBtnLogin.setBackgroundColor(getResources().getColor(R.color.theme_purple));
                    } else {
                        mBtnLogin.setBackgroundColor(getResources().getColor(R.color.theme_purple2));
                    }
                }else {
                    String valuePm = mEtPw.getText().toString().trim();
                    if (!TextUtils.isEmpty(valuePm)) {
                        mBtnLogin.setBackgroundColor(getResources().getColor(R.color.theme_purple));
                    } else {
                        mBtnLogin.setBackgroundColor(getResources().getColor(R.color.theme_purple2));
                    }
                }
            }
        });

        // The button starts in the theme_purple2 colour until a watcher sees the required fields
        // filled.
        mBtnLogin = (ImageButton) findViewById(R.id.btn_login);
        mBtnLogin.setBackgroundColor(getResources().getColor(R.color.theme_purple2));
        mBtnLogin.setOnClickListener(this);

        mLlLoginYy = findViewById(R.id.ll_login_yy);
        mLlLoginYy.setOnClickListener(this);
        mLlLoginQq = findViewById(R.id.ll_login_qq);
        mLlLoginQq.setOnClickListener(this);
        mLlLoginWb = findViewById(R.id.ll_login_wb);
        mLlLoginWb.setOnClickListener(this);


        // Must run after mEtPw and mBtnLogin are assigned, because it calls setText on the phone
        // field and that fires the phone watcher, which reads both.
        performPhone();

        String forget = getString(R.string.forget_password);
        mTvForget = (TextView) findViewById(R.id.tv_forget);
        ClickSpan.clickify(mTvForget, forget, new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                findPwdBySMS();
            }
        });

        String signup = getString(R.string.sign_up);
        mTvSignup = (TextView) findViewById(R.id.tv_signup);
        // In old mode the sign-up link becomes "change account", which reopens this activity in
        // MODE_NEW; in new mode it opens PhoneRegisterActivity with extra_operation 1.
        if (userLoginMode.equals(MODE_OLD)) {
            signup = getString(R.string.change_account);
            mTvSignup.setText(signup);
        }
        ClickSpan.clickify(mTvSignup, signup, new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                if (userLoginMode.equals(MODE_OLD)) {
                    Intent i = new Intent(LoginByAllActivity.this, LoginByAllActivity.class);
                    i.putExtra(LOGIN_MODE, MODE_NEW);
                    startActivity(i);
                }else {
                    Intent i = new Intent(LoginByAllActivity.this, PhoneRegisterActivity.class);
                    i.putExtra("extra_operation", 1);
                    startActivity(i);
                }
            }
        });
        // Focus goes to the first field still to fill: the phone field when it is empty, otherwise
        // the password.
        if (TextUtils.isEmpty(mEtPhone.getText().toString().trim())) {
            mEtPhone.requestFocus();
        }else {
            mEtPw.requestFocus();
        }


        // Restores the platform chosen before recreation so onActivityResult can still forward the
        // OAuth result to SNS.
        if (savedInstanceState != null) {
            mSnsType = (SNSType) savedInstanceState.getSerializable(SNS_TYPE_KEY);
        }
    }

    /**
     * Each OAuth button first checks the network and alerts when it is down; mSnsType is set
     * before configSNSCallback because that method and its callback read it.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            doLogin();
        } else if (v.getId() == R.id.tv_country_code) {
            selectCountry();
        } else if (v.getId() == R.id.ll_login_qq) {
            boolean netWorkStat = checkNetworkStatOrAlert();
            if (netWorkStat) {
                mSnsType = SNSType.SNSQQ;
                configSNSCallback();
            }
        } else if (v.getId() == R.id.ll_login_wb) {
            boolean netWorkStat = checkNetworkStatOrAlert();
            if (netWorkStat) {
                mSnsType = SNSType.SNSSinaWeibo;
                configSNSCallback();
            }
        }else if (v.getId() == R.id.ll_login_yy) {
            boolean netWorkStat = checkNetworkStatOrAlert();
            if (netWorkStat) {
                mSnsType = SNSType.SNSYY;
               configSNSCallback();
            }
        } else if (v.getId() == R.id.tv_user_name) {
            // Tapping the shown user name counts toward the hidden debug switch.
            checkTurnonDebug();
        }
    }

    /**
     * Handles an SNSYY result. It uses the authorization code, not an access token, and the openid
     * always ends in "_0", for example the type name followed by "_0". An empty code shows the
     * error text for result 0.
     */
    private void yyCallback(SNSBase snsBase) {
        String yyTokenOrCode = snsBase.mCode;
        String openid = SNSBase.typeName(mSnsType) + "_" + 0;
        if (TextUtils.isEmpty(yyTokenOrCode)) {
            showAlertDialog(null, ResUtil.error2String(this, 0), false, null);
        } else {
            doLoginYY(openid, yyTokenOrCode);
        }
    }


    /**
     * Handles an SNSQQ result. It first asks the platform's user-info endpoint for the nickname
     * and avatar, and then logs in with openid "<type name>_<uid>" whether or not that request
     * works.
     */
    private void qqCallback(SNSBase snsBase) {
        final String uid = snsBase.mUserId;
        final String tokenOrCode = snsBase.mAccessToken;
        if (TextUtils.isEmpty(tokenOrCode)) {
            showAlertDialog(null, ResUtil.error2String(this, 0), false, null);
        } else {
            VLHttpClient httpClient = new VLHttpClient();
            // The query carries the app key, the access token and the openid, and asks for JSON.
            String reqUrl =
                    "https://graph.qq.com/user/get_user_info?"
                            + "oauth_consumer_key=" + Constants.getAppKey(SNSType.SNSQQ) + "&"
                            + "access_token=" + snsBase.mAccessToken + "&"
                            + "openid=" + snsBase.mUserId +"&"
                            + "format=json";
            httpClient.httpGetTask(reqUrl, new VLResHandler(3) {
                @Override
                protected void handler(boolean succeed) {
                    // When the HTTP request fails, login still goes ahead, just without the
                    // profile values.
                    if (!succeed){
                        VLDebug.logE("qqCallback json fail");
                        String openid = SNSBase.typeName(mSnsType) + "_" + uid;
                        doLogin(openid, tokenOrCode);
                    }else {
                        String body = VLUtils.bytesToString((byte[]) param(), "UTF-8");
                        JSONObject rootObject = VLUtils.jsonParseFrom(body);
                        if (rootObject == null) {
                            VLDebug.logE("qqCallback json null");
                            String openid = SNSBase.typeName(mSnsType) + "_" + uid;
                            doLogin(openid, tokenOrCode);
                        } else {
                            // If "figureurl_qq_1" is missing, the exception skips the nickname
                            // too, so both keep their earlier values.
                            try {
                                mUserInfoHeadUrl = rootObject.getString("figureurl_qq_1");
                                mUserInfoNickname = rootObject.getString("nickname");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            VLDebug.logD("qqCallback json:"+rootObject.toString());
                            String openid = SNSBase.typeName(mSnsType) + "_" + uid;
                            doLogin(openid, tokenOrCode);
                        }

                    }
                }
            });
        }
    }

    /**
     * mSnsType is kept so that, if the activity is recreated while the platform's authorization
     * screen is open, onActivityResult can still route the result to SNS.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putSerializable(SNS_TYPE_KEY, mSnsType);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Handles an SNSSinaWeibo result by building a token for the Weibo SDK, asking for the user's
     * profile, and then logging in with openid "<type name>_<uid>" on success or error.
     */
    private void sinaCallback(SNSBase snsBase) {
        final String uid = snsBase.mUserId;
        final String tokenOrCode = snsBase.mAccessToken;
        // Turns the absolute expiry time into seconds from now; for example, an expiry 3,600,000
        // ms away gives 3600. A time already past gives a negative value.
        long expiresIn = (Utils.dateFromString(snsBase.mExpiresAt).getTime() - System.currentTimeMillis()) / 1000;
        Oauth2AccessToken oauth2AccessToken = new Oauth2AccessToken(snsBase.mAccessToken, String.valueOf(expiresIn));
        UsersAPI mUserApi = new UsersAPI(oauth2AccessToken);
        // The user id must parse as a long; the platform's profile is requested for that id.
        mUserApi.show(Long.parseLong(snsBase.mUserId), new RequestListener() {
            @Override
            public void onComplete(String response) {
                VLDebug.logE("sina:"+response);
                // An empty or unparsable response leaves the profile fields as they were, and
                // login still goes ahead.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        mUserInfoHeadUrl = jsonObject.getString("profile_image_url");
                        mUserInfoNickname = jsonObject.getString("name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String openid = SNSBase.typeName(mSnsType) + "_" + uid;
                doLogin(openid, tokenOrCode);
            }

            // A Weibo error does not stop login; only the profile values are lost.
            @Override
            public void onWeiboException(WeiboException e) {
                VLDebug.logE("onWeiboException:"+e);
                String openid = SNSBase.typeName(mSnsType) + "_" + uid;
                doLogin(openid, tokenOrCode);
            }
        });
    }

    /**
     * Registers the platform's app key, redirect URL and scope, then starts authorization. The
     * result comes back to the callback, which dispatches on the current value of mSnsType.
     */
    private void configSNSCallback() {
        SNSCallback snsCallback = new SNSCallback() {
            @Override
            public void done(SNSBase snsBase, SNSException exception) {
                // Authorization failed: the dialog is hidden and a fixed warning message is shown,
                // and no login is attempted.
                if (exception != null) {
                    hideProgressDialog();
                    showAlertDialog(getString(R.string.warning), "登录失败", true, null);
                    return;
                }else {
                    // The progress dialog stays up until the chosen login chain hides it.
                    showProgressDialog(null, getString(R.string.logining), false);

                    if (mSnsType == SNSType.SNSYY ) {
                        yyCallback(snsBase);
                    } else if (mSnsType == SNSType.SNSQQ) {
                        qqCallback(snsBase);
                    } else if (mSnsType == SNSType.SNSSinaWeibo) {
                        sinaCallback(snsBase);
                    } else {
                        VLDebug.Assert(false);
                    }

                }
            }
        };

        // An SNSException from setup or binding is only logged, so the tap does nothing visible.
        try {
            SNS.setupPlatform(mSnsType,
                    Constants.getAppKey(mSnsType),
                    Constants.getRedirectUrl(mSnsType),
                    Constants.getScope(mSnsType));
            SNS.bindWithCallback(this, mSnsType, snsCallback);
        } catch (SNSException e) {
            VLDebug.logEx(Thread.currentThread(), e);
        }
    }

    /**
     * Fills the country and phone fields. It tries the SIM1 number, then the SIM2 number, then the
     * phone and ISO code stored in user data, and finally falls back to the device's current
     * country.
     */
    private void performPhone() {
        Pair<String, String> phoneInfo = null;
        TelephonyInfo telInfo = TelephonyInfo.newInstance(getApplicationContext());
        String activePhone  = PhoneNumUtil.processPhoneImsiPair(getApplicationContext(),
                telInfo.getImsiSIM1(), telInfo.getSIM1Number());
        if (TextUtils.isEmpty(activePhone)) {
            activePhone  = PhoneNumUtil.processPhoneImsiPair(getApplicationContext(),
                    telInfo.getImsiSIM2(), telInfo.getSIM2Number());
        }
        // A SIM number was found: the country comes from the device, not from the number.
        if (!TextUtils.isEmpty(activePhone)) {
            phoneInfo = PhoneNumUtil.formatPhoneAndAreaCode(activePhone);
            mCurrentCountry = CountryUtil.currentCountry(this);
        }
        // This block also runs when a SIM number was found but could not be formatted; it then
        // replaces the country chosen above.
        if (phoneInfo == null) {
            UserInfoModel infoModel = getModel(UserInfoModel.class);
            // If phone is a null reference, concatenation turns it into the four-character text
            // null, which the length test excludes.
            String phone = infoModel.appUserData().phone+"";
            String countryIsoCode = infoModel.appUserData().countryISOCode;
            if (!TextUtils.isEmpty(phone) && phone.length() != 4 && !TextUtils.isEmpty(countryIsoCode)) {
                phoneInfo = PhoneNumUtil.formatPhoneAndAreaCode(phone, countryIsoCode);
                mCurrentCountry = CountryUtil.countryByISOCode(this, countryIsoCode);
            }else {
                mCurrentCountry = CountryUtil.currentCountry(this);
            }
        }
        setCountryAndPhone(phoneInfo, mCurrentCountry);
    }

    /**
     * Clears the phone field when there is no phone or only part of one. A full pair fills in only
     * the national part (second) and only in new mode. The country prefix is shown in every case.
     */
    private void setCountryAndPhone(Pair<String, String> phoneInfo, Country country) {
        if (phoneInfo == null
                || TextUtils.isEmpty(phoneInfo.first) || TextUtils.isEmpty(phoneInfo.second)) {
            mEtPhone.setText("");
        } else {
            if (userLoginMode.equals(MODE_NEW)) {
                mEtPhone.setText(phoneInfo.second);
            }
        }
        setCountry(country);
    }

    /**
     * Shows the dialing prefix; for example, a prefix of 44 displays as +44.
     */
    private void setCountry(Country country) {
        if (country != null) {
            mTvCode.setText("+" + mCurrentCountry.prefix);
        }
    }

    /**
     * Every result is first passed to SNS while a platform is selected, so OAuth results are not
     * lost; request code 1 is the country picker started by selectCountry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSnsType != null) {
            SNS.onActivityResult(requestCode, resultCode, data, mSnsType);
        }
        switch (requestCode) {
            case 1:
                // A picker that returns no data falls back to the "CN" ISO code.
                String countryIsoCode = "CN";
                if (data != null) {
                    countryIsoCode = data.getStringExtra("extra_country_iso");
                }
                mCurrentCountry = CountryUtil.countryByISOCode(this, countryIsoCode);
                if (mCurrentCountry != null) {
                    mTvCode.setText("+" + mCurrentCountry.prefix);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns whether a network is available, showing the no-network alert when it is not.
     */
    public boolean checkNetworkStatOrAlert() {
        boolean isAavailable = NetworkStatUtils.isNetworkAvailable(this);
        if (!isAavailable) {
            showAlertDialog(getString(R.string.info), getString(R.string.nonetwork), false, null);
        }
        return isAavailable;
    }

    /**
     * Needs mCurrentCountry to be set, which performPhone or an earlier pick does. The request
     * code 1 matches the case handled in onActivityResult.
     */
    private void selectCountry() {
        Intent i = new Intent(this, CountrySelectionActivity.class);
        i.putExtra("extra_country_iso", mCurrentCountry.code);
        i.putExtra("extra_from", 2);
        startActivityForResult(i, 1);
    }

    /**
     * Password login. The login name is the country prefix plus the typed phone in new mode, or
     * the stored SDK name in old mode. The password is sent as its MD5 hash.
     */
    private void doLogin() {
        String loginName;
        if (userLoginMode.equals(MODE_NEW)) {
            String phone = mEtPhone.getText().toString().trim();
            // The prefix is added before the empty check; for example, prefix 44 and phone
            // 7700900123 give 447700900123, which must pass validatePossiblePhone.
            loginName = mCurrentCountry.prefix + phone;
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(this, R.string.input_phone_no, Toast.LENGTH_SHORT).show();
                return;
            } else if (!PhoneNumUtil.validatePossiblePhone(loginName)) {
                Toast.makeText(this, getString(R.string.invalid_phone_no, loginName),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The chosen country is saved before the password check and before the server replies,
            // so it is kept even if login then fails.
            UserInfoModel infoModel = getModel(UserInfoModel.class);
            AppUserData userData = infoModel.appUserData();
            userData.countryISOCode = mCurrentCountry.code;
            userData.save();

        }else {
            // In old mode only the avatar is refreshed; the stored SDK name is the login name.
            UserInfoModel infoModel = getModel(UserInfoModel.class);
            mHeadIcon.setImageUrl(infoModel.appUserData().headIcon);
            loginName = getModel(NetModel.class).sdkUserData().name;
        }


        // Unlike the watchers, the password is not trimmed, so spaces count as part of it.
        final String password = mEtPw.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.hint_set_password, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog(null, getString(R.string.logining), false);
        String md5Pwd = null;
        if (!TextUtils.isEmpty(password)) {
            md5Pwd = PwdUtils.md5(password);
        }

        final NetModel netModel = getModel(NetModel.class);
        final String fLoginName = loginName;
        // The server's reply arrives through the listener; the progress dialog is hidden in both
        // branches.
        netModel.linkd().connectWithPassword(true, loginName, md5Pwd, new ResultListener() {
            @Override
            public void onOpSuccess() {
                hideProgressDialog();
                final UserInfoModel infoModel = getModel(UserInfoModel.class);
                // A different uid means another account logged in, so the locally cached user data
                // is cleared before new info is fetched.
                if (infoModel.appUserData().uid != netModel.sdkUserData().uid) {
                    //change another user
                    infoModel.appUserData().clear();
                }
                // Fetching the user's info decides where to go next, and if the fetch fails the
                // user is still taken to MainActivity.
                infoModel.fetchMyUserInfo(new ResultListener() {
                    @Override
                    public void onOpSuccess() {
                        PUserInfo myInfo = infoModel.myUserInfo();
                        // Keeps the server-side phone equal to the login name; in new mode that is
                        // the prefixed number.
                        if (!TextUtils.equals(myInfo.f8phone, fLoginName)) {
                            myInfo.f8phone = fLoginName;
                            infoModel.updateMyInfo(myInfo, null);
                        }
                        // An account with no name is sent to BasicSetupActivity with regMode 4 and
                        // regType 2 to finish its profile, and this screen closes.
                        if (TextUtils.isEmpty(myInfo.f2name)) {
                            UserRegisterInfo regInfo = new UserRegisterInfo();
                            regInfo.nickName = myInfo.f2name;
                            regInfo.iconUrl = myInfo.f1head_icon_url;
                            // A login name that does not parse as a long leaves phoneNo at the
                            // value UserRegisterInfo starts with.
                            try {
                                regInfo.phoneNo = Long.valueOf(fLoginName);
                            }catch (Exception ex) {
                            }
                            regInfo.regMode = 4;
                            Intent i = new Intent(LoginByAllActivity.this, BasicSetupActivity.class);
                            i.putExtra("yymeet_register_info", regInfo);
                            i.putExtra("regType", 2);
                            startActivity(i);
                            finish();
                        } else {
                            // Every open activity is closed before MainActivity opens, so back
                            // does not return to login.
                            VLApplication.instance().finishAllActivies(null);
                            startActivity(new Intent(LoginByAllActivity.this, MainActivity.class));

                        }
                    }

                    @Override
                    public void onOpFailed(int res) {
                        VLApplication.instance().finishAllActivies(null);
                        startActivity(new Intent(LoginByAllActivity.this, MainActivity.class));
                    }
                });
            }

            @Override
            public void onOpFailed(int res) {
                hideProgressDialog();
                VLDebug.logI("login with error " + res);
                // 23: wrong user name or password
                if (res == 23) {
                    showAlertDialog(null, getString(R.string.tip_user_or_pwd_err), false, null);
                } else {
                    showAlertDialog(null, ResUtil.error2String(LoginByAllActivity.this, res), false, null);
                }
            }
        });
    }



    /**
     * Starts password recovery by SMS. It derives the country from the area code of the stored
     * phone, for example area code "44" becomes 44 and then an ISO code, and falls back to the
     * device's country if that fails.
     */
    private void findPwdBySMS() {
        UserInfoModel infoModel = getModel(UserInfoModel.class);
        String isoCode = null;
        Pair<String, String> number = PhoneNumUtil.formatPhoneAndAreaCode(infoModel.appUserData().phone);
        if (number != null && !TextUtils.isEmpty(number.first)){
            try {
                // A non-numeric area code throws NumberFormatException, which is ignored, so
                // isoCode stays null and the device country is used.
                int areaCode = Integer.valueOf(number.first);
                isoCode = PhoneNumUtil.getISOCodeFromAreaCode(areaCode);
            }catch (NumberFormatException ex) {
            }
        }
        if (TextUtils.isEmpty(isoCode))
            isoCode = DeviceInfo.countryISOCode(this);
        // The ISO code is saved before PhoneRegisterActivity opens with extra_operation 2.
        infoModel.appUserData().countryISOCode = isoCode;
        infoModel.appUserData().save();
        Intent intent = new Intent(LoginByAllActivity.this, PhoneRegisterActivity.class);
        intent.putExtra("extra_operation", 2);
        startActivity(intent);
    }


    /**
     * OAuth login for the QQ and Weibo paths, using the openid and access token built by their
     * callbacks. Unlike password login, the progress dialog stays up until the user info is
     * fetched.
     */
    private void doLogin(String openid, String token) {
        final NetModel netModel = getModel(NetModel.class);
        netModel.linkd().connectWithOAuthToken(true,
                openid, token,
                new ResultListener() {
                    @Override
                    public void onOpSuccess() {
                        final UserInfoModel infoModel = getModel(UserInfoModel.class);
                        if (infoModel.appUserData().uid != netModel.sdkUserData().uid) {
                            //change another user
                            infoModel.appUserData().clear();
                        }
                        infoModel.fetchMyUserInfo(new ResultListener() {
                            @Override
                            public void onOpSuccess() {
                                hideProgressDialog();
                                PUserInfo myInfo = infoModel.myUserInfo();
                                // isLastLoginReg reports whether this login just created the
                                // account; new accounts take the platform's nickname and avatar.
                                boolean isReg = netModel.lbs().isLastLoginReg();
                                // New accounts, and accounts with no name, go to
                                // BasicSetupActivity with regMode 3 and regType 1, and a
                                // RegisterCnt event is recorded.
                                if (isReg || TextUtils.isEmpty(myInfo.f2name)) {
                                    if (isReg) {
                                        myInfo.f2name = mUserInfoNickname;
                                        myInfo.f1head_icon_url = mUserInfoHeadUrl;
                                    }
                                    infoModel.updateMyInfo(myInfo, null);
                                    // After the update, the server's values replace the platform
                                    // values when they are non-empty, so an existing name or
                                    // avatar is kept.
                                    if (!TextUtils.isEmpty(myInfo.f2name)) {
                                        mUserInfoNickname = myInfo.f2name;
                                    }
                                    if (!TextUtils.isEmpty(myInfo.f1head_icon_url)) {
                                        mUserInfoHeadUrl = myInfo.f1head_icon_url;
                                    }
                                    UserRegisterInfo regInfo = new UserRegisterInfo();
                                    regInfo.nickName = mUserInfoNickname;
                                    regInfo.iconUrl = mUserInfoHeadUrl;
                                    // OAuth accounts have no phone, so phoneNo is 0.
                                    regInfo.phoneNo = 0L;
                                    regInfo.regMode = 3;
                                    Intent i = new Intent(LoginByAllActivity.this, BasicSetupActivity.class);
                                    i.putExtra("yymeet_register_info", regInfo);
                                    i.putExtra("regType", 1);
                                    startActivity(i);
                                    finish();
                                    VLUmengAdapter.onActionEvent(VLApplication.instance(),
                                            "RegisterCnt", 1);
                                } else {
                                    VLApplication.instance().finishAllActivies(null);
                                    startActivity(new Intent(LoginByAllActivity.this, MainActivity.class));
                                }
                            }

                            @Override
                            public void onOpFailed(int res) {
                                hideProgressDialog();
                                // When the info fetch fails, both connections are closed so the
                                // user is left logged out and can try again.
                                netModel.linkd().disconnect();
                                netModel.lbs().disconnect();
                                showAlertDialog(null, ResUtil.error2String(getBaseContext(), res), false, null);
                            }
                        });
                    }

                    @Override
                    public void onOpFailed(int res) {
                        hideProgressDialog();
                        // Result 23 is the wrong-user-or-password case, handled the same way as in
                        // password login.
                        if (res == 23) {
                            showAlertDialog(null, getString(R.string.tip_user_or_pwd_err), false, null);
                        } else {
                            showAlertDialog(null, ResUtil.error2String(getBaseContext(), res), false, null);
                        }
                    }
                });
    }

    /**
     * OAuth login for SNSYY. It matches the other OAuth doLogin, except that the platform profile
     * is fetched only after the user info arrives, using an access token taken from the lbs
     * connection.
     */
    private void doLoginYY(String openid, String token) {
        final NetModel netModel = getModel(NetModel.class);
        netModel.linkd().connectWithOAuthToken(true,
                openid, token,
                new ResultListener() {
                    @Override
                    public void onOpSuccess() {
                        final UserInfoModel infoModel = getModel(UserInfoModel.class);
                        if (infoModel.appUserData().uid != netModel.sdkUserData().uid) {
                            //change another user
                            infoModel.appUserData().clear();
                        }
                        infoModel.fetchMyUserInfo(new ResultListener() {
                            @Override
                            public void onOpSuccess() {
                                hideProgressDialog();
                                final PUserInfo myInfo = infoModel.myUserInfo();
                                final boolean isReg = netModel.lbs().isLastLoginReg();
                                // The server session supplies this token; the SNSYY callback only
                                // held a code.
                                String yyAccessToken = netModel.lbs().getAccessToken();
                                VLHttpClient httpClient = new VLHttpClient();
                                String reqUrl =
                                        "https://oauth.example/oauth2/query_user_info.do?"
                                                + "access_token=" + yyAccessToken + "&"
                                                + "client_id=" + "YOUR_CLIENT_ID";
                                // Only the part before '?' is logged, so the token in the query
                                // string is left out of the log.
                                VLDebug.logD("req rul: "+reqUrl.substring(0, reqUrl.indexOf('?')));
                                httpClient.httpGetTask(reqUrl, new VLResHandler(1) {
                                    @Override
                                    protected void handler(boolean succeed) {
                                        // The body is decoded and parsed before succeed is
                                        // checked, but the profile fields are set only when the
                                        // request worked and the JSON parsed.
                                        String body = VLUtils.bytesToString((byte[]) param(), "UTF-8");
                                        JSONObject rootObject = VLUtils.jsonParseFrom(body);
                                        if (succeed && rootObject != null) {
                                            try {
                                                // The nickname and avatar sit under the "date"
                                                // object as "nick" and "logoUrl"; if a key is
                                                // missing, both keep their earlier values.
                                                JSONObject date = rootObject.getJSONObject("date");
                                                VLDebug.logD("resp data: "+date.toString());
                                                mUserInfoHeadUrl = date.getString("logoUrl");
                                                mUserInfoNickname = date.getString("nick");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Same register-or-main choice as the other OAuth login,
                                        // made only once the profile request has finished.
                                        if (isReg || TextUtils.isEmpty(myInfo.f2name)) {
                                            if (isReg) {
                                                myInfo.f2name = mUserInfoNickname;
                                                myInfo.f1head_icon_url = mUserInfoHeadUrl;
                                            }
                                            infoModel.updateMyInfo(myInfo, null);
                                            if (!TextUtils.isEmpty(myInfo.f2name)) {
                                                mUserInfoNickname = myInfo.f2name;
                                            }
                                            if (!TextUtils.isEmpty(myInfo.f1head_icon_url)) {
                                                mUserInfoHeadUrl = myInfo.f1head_icon_url;
                                            }
                                            UserRegisterInfo regInfo = new UserRegisterInfo();
                                            regInfo.nickName = mUserInfoNickname;
                                            regInfo.iconUrl = mUserInfoHeadUrl;
                                            regInfo.phoneNo = 0L;
                                            regInfo.regMode = 3;
                                            Intent i = new Intent(LoginByAllActivity.this, BasicSetupActivity.class);
                                            i.putExtra("yymeet_register_info", regInfo);
                                            i.putExtra("regType", 1);
                                            startActivity(i);
                                            finish();
                                            VLUmengAdapter.onActionEvent(VLApplication.instance(),
                                                    "RegisterCnt", 1);
                                        } else {
                                            VLApplication.instance().finishAllActivies(null);
                                            startActivity(new Intent(LoginByAllActivity.this, MainActivity.class));
                                        }
                                    }
                                });


                            }

                            @Override
                            public void onOpFailed(int res) {
                                hideProgressDialog();
                                netModel.linkd().disconnect();
                                netModel.lbs().disconnect();
                                showAlertDialog(null, ResUtil.error2String(getBaseContext(), res), false, null);
                            }
                        });
                    }

                    @Override
                    public void onOpFailed(int res) {
                        hideProgressDialog();
                        if (res == 23) {
                            showAlertDialog(null, getString(R.string.tip_user_or_pwd_err), false, null);
                        } else {
                            showAlertDialog(null, ResUtil.error2String(getBaseContext(), res), false, null);
                        }
                    }
                });
    }


    /**
     * A taller scroll view shows the forget/sign-up row and a shorter one hides it; equal heights
     * leave it unchanged.
     */
    @Override
    public void onResizeNotifyScrollViewSizeChanged(int w, int h, int oldw, int oldh) {
        if(h > oldh) {
            mLlForgetOrSignup.setVisibility(View.VISIBLE);
        } else if(oldh > h) {
            mLlForgetOrSignup.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Time when the current run of name taps began, plus how many taps that run has so far.
     */
    private long mLastTryDebugTS;
    private int mTryDebugCount;

    // Five taps on the user name, each within a second of the last, turn on debug logging.
    private void checkTurnonDebug() {
        // Once debug is on, further taps are ignored.
        if (VLDebug.DEBUG) {
            return;
        }
        long now = System.currentTimeMillis();
        // The start time is set only when a new run begins, so all five taps must fall within 1000
        // ms of the first. For example, taps at 0, 300, 600, 900 and 1000 ms turn debug on, while
        // a tap at 1100 ms starts a new run at count 1.
        if (now - mLastTryDebugTS > 1000) {
            mLastTryDebugTS = now;
            mTryDebugCount = 1;
        } else {
            mTryDebugCount++;
            if (mTryDebugCount >= 5) {
                mLastTryDebugTS = 0;
                mTryDebugCount = 0;
                // Turns on debug mode, sets the log level to 5 and resets the counters.
                VLDebug.DEBUG = true;
                VLDebug.setLogLevel(5);
                showToast("Debug on");
            }
        }

    }


}
