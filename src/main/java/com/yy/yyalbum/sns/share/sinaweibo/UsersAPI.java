/*
 * Fetches a Weibo user's profile with an asynchronous GET to users/show, sending the stored access
 * token and the uid; the answer goes to the listener.
 */
package com.yy.yyalbum.sns.share.sinaweibo;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * Weibo users API: a user's public profile as JSON ("name", "profile_image_url", ...).
 */
public class UsersAPI {
	private final Oauth2AccessToken mToken;

	public UsersAPI(Oauth2AccessToken token) {
		mToken = token;
	}

	public void show(long uid, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.put("access_token", mToken.getToken());
		// The numeric uid is sent as its decimal string.
		params.put("uid", String.valueOf(uid));
		AsyncWeiboRunner.requestAsync("https://api.weibo.com/2/users/show.json", params, "GET", listener);
	}
}
