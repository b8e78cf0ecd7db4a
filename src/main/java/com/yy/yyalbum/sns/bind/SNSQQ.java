/*
 * Runs QQ sign-in. authorize creates a Tencent instance from the app id and starts its login. The
 * listener passes a full answer to onAuthorized, and an error or a cancel reaches done as an
 * exception. logout signs the SDK out only after authorize has created the instance.
 */
package com.yy.yyalbum.sns.bind;

import android.app.Activity;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ sign-in through the QQ open SDK; the user id is the openid.
 */
class SNSQQ extends SNSBase {
	private Tencent mTencent;

	SNSQQ(String[] config) {
		super(SNSType.SNSQQ, config);
	}

	@Override
	protected void authorize(Activity activity) {
		mTencent = Tencent.createInstance(mConfig[0], activity);
		// With the four-argument setup, the third config entry is the scope.
		mTencent.login(activity, mConfig[2], new IUiListener() {
			@Override
			public void onComplete(Object response) {
				try {
					JSONObject json = (JSONObject) response;
					// expires_in is in seconds; onAuthorized turns it into an absolute time in
					// milliseconds.
					onAuthorized(json.getString("access_token"), json.getString("openid"),
							json.getLong("expires_in"));
				} catch (JSONException e) {
					// A missing field or one of the wrong type ends the bind with this exception
					// instead of a half-filled account.
					done(new SNSException("QQ sign-in answer without a token", e));
				}
			}

			@Override
			public void onError(UiError e) {
				done(new SNSException("QQ sign-in failed: " + e.errorMessage));
			}

			@Override
			public void onCancel() {
				done(new SNSException("QQ sign-in canceled"));
			}
		});
	}

	@Override
	protected void logout() {
		if (mTencent != null) {
			mTencent.logout(mContext);
		}
	}
}
