package com.yy.yyalbum.sns.bind;

import android.app.Activity;
import android.os.Bundle;

import com.yy.yyalbum.sns.bind.yyoauth.YYAuth;
import com.yy.yyalbum.sns.bind.yyoauth.YYAuthListener;
import com.yy.yyalbum.sns.bind.yyoauth.exceptions.YYException;

/**
 * YY sign-in through the OAuth dialog. It yields an authorization code (mCode), which the login
 * server exchanges itself, so every bind asks for a fresh one.
 */
class SNSYY extends SNSBase {

	SNSYY(String[] config) {
		super(SNSType.SNSYY, config);
	}

	@Override
	protected boolean isSessionValid() {
		// Always false, so bind never reuses a stored token and every bind asks for a fresh code.
		return false;
	}

	@Override
	protected void authorize(Activity activity) {
		new YYAuth(activity, mConfig[0], mConfig[1], mConfig[2]).anthorize(new YYAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				// onAuthorized is not called, so nothing is written to the token file and the code
				// lives only in this object.
				mCode = values.getString("code");
				done(null);
			}

			@Override
			public void onYYException(YYException e) {
				done(new SNSException("YY sign-in failed", e));
			}

			@Override
			public void onCancel() {
				done(new SNSException("YY sign-in canceled"));
			}
		});
	}
}
