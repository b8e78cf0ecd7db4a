/*
 * Runs RenRen sign-in through a shared RennClient. init sets the client up from the config after
 * the base class has loaded the saved token. A session counts as valid only when both the client
 * and the saved token agree. authorize registers a login listener before starting the login, and
 * its success is fed into onAuthorized.
 */
package com.yy.yyalbum.sns.bind;

import android.app.Activity;
import android.content.Context;

import com.renn.rennsdk.AccessToken;
import com.renn.rennsdk.RennClient;

/**
 * RenRen sign-in through the RenRen SDK, whose client keeps the session and sends the requests.
 */
public class SNSRenRen extends SNSBase {
	private RennClient mClient;

	SNSRenRen(String[] config) {
		super(SNSType.SNSRENREN, config);
	}

	@Override
	void init(Context ctx) {
		super.init(ctx);
		mClient = RennClient.getInstance(mContext);
		// Reads config entries 0 to 2, with the scope as entry 3; the five-argument setupPlatform
		// gives these four.
		mClient.init(mConfig[0], mConfig[1], mConfig[2]);
		mClient.setScope(mConfig[3]);
	}

	public RennClient getRennClient() {
		return mClient;
	}

	@Override
	protected boolean isSessionValid() {
		// The client must be logged in as well, so a token saved on disk alone does not skip the
		// sign-in.
		return mClient.isLogin() && super.isSessionValid();
	}

	@Override
	protected void authorize(Activity activity) {
		mClient.setLoginListener(new RennClient.LoginListener() {
			@Override
			public void onLoginSuccess() {
				AccessToken token = mClient.getAccessToken();
				// The numeric uid becomes the string user id; onAuthorized treats expiresIn as
				// seconds.
				onAuthorized(token.accessToken, String.valueOf(mClient.getUid()), token.expiresIn);
			}

			@Override
			public void onLoginCanceled() {
				done(new SNSException("RenRen sign-in canceled"));
			}
		});
		mClient.login(activity);
	}

	@Override
	protected void logout() {
		mClient.logout();
	}
}
