/*
 * Both posting calls start from statusParams, which holds the token, the status text and the
 * optional coordinates. Each adds its picture, either the bitmap itself or a URL and picture id,
 * and sends an asynchronous POST to its endpoint under the statuses base URL. The listener gets
 * the answer.
 */
package com.yy.yyalbum.sns.share.sinaweibo;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * Weibo statuses API: posts a status with a picture, uploaded or given by URL. Asynchronous; lat
 * and lon may be null.
 */
public class StatusesAPI {
	private static final String URL = "https://api.weibo.com/2/statuses/";
	private final Oauth2AccessToken mToken;

	public StatusesAPI(Oauth2AccessToken token) {
		mToken = token;
	}

	public void upload(String status, Bitmap bmp, String lat, String lon, RequestListener listener) {
		WeiboParameters params = statusParams(status, lat, lon);
		// The bitmap itself goes in the request as the picture.
		params.put("pic", bmp);
		AsyncWeiboRunner.requestAsync(URL + "upload.json", params, "POST", listener);
	}

	/** picId names a picture uploaded before, instead of imageUrl. */
	public void uploadUrlText(String status, String imageUrl, String picId, String lat, String lon,
			RequestListener listener) {
		WeiboParameters params = statusParams(status, lat, lon);
		// Either or both of url and pic_id may be left out; putIfSet skips null and empty values.
		putIfSet(params, "url", imageUrl);
		putIfSet(params, "pic_id", picId);
		AsyncWeiboRunner.requestAsync(URL + "upload_url_text.json", params, "POST", listener);
	}

	private WeiboParameters statusParams(String status, String lat, String lon) {
		WeiboParameters params = new WeiboParameters();
		params.put("access_token", mToken.getToken());
		params.put("status", status);
		putIfSet(params, "lat", lat);
		// Longitude is sent under the key "long".
		putIfSet(params, "long", lon);
		return params;
	}

	private static void putIfSet(WeiboParameters params, String key, String value) {
		// TextUtils.isEmpty is true for both null and "", so neither is ever sent.
		if (!TextUtils.isEmpty(value)) {
			params.put(key, value);
		}
	}
}
