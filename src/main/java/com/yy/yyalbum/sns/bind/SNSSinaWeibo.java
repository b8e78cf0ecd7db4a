/*
 * Runs Weibo single sign-on. authorize builds an SsoHandler from the config and starts it. The
 * answer only arrives once the hosting activity passes its result to SNS.onActivityResult, which
 * reaches onActivityResult here. The listener turns the returned bundle into onAuthorized, or a
 * failure or cancel into done with an exception.
 */
package com.yy.yyalbum.sns.bind;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Weibo sign-in through the Weibo SDK's single sign-on, whose result comes back through
 * onActivityResult.
 */
class SNSSinaWeibo extends SNSBase {
	private SsoHandler mSsoHandler;

	SNSSinaWeibo(String[] config) {
		super(SNSType.SNSSinaWeibo, config);
	}

	@Override
	protected void authorize(Activity activity) {
		// Config entries in the four-argument setup order: app key, redirect URL, scope.
		mSsoHandler = new SsoHandler(activity, mConfig[0], mConfig[1], mConfig[2]);
		mSsoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				try {
					onAuthorized(values.getString("access_token"), values.getString("uid"),
							Long.parseLong(values.getString("expires_in")));
				} catch (NumberFormatException e) {
					done(new SNSException("Weibo sign-in answer without an expiry", e));
				}
			}

			@Override
			public void onWeiboException(WeiboException e) {
				done(new SNSException("Weibo sign-in failed", e));
			}

			@Override
			public void onCancel() {
				done(new SNSException("Weibo sign-in canceled"));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive before any authorize are ignored.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
