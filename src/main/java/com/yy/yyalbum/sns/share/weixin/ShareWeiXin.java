package com.yy.yyalbum.sns.share.weixin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Shares a photo through the WeChat client's own share screens, to a friend or to the timeline.
 * The caller has checked that the client is installed.
 */
public class ShareWeiXin {
	/**
	 * The WeChat client's package; the share screens below belong to it.
	 */
	private static final String PACKAGE = "com.tencent.mm";
	private final Activity mActivity;

	private ShareWeiXin(Activity activity) {
		mActivity = activity;
	}

	/** The share screens need no app id; it would only register the app with WeChat's SDK. */
	public static ShareWeiXin createInstance(Activity activity, String appId) {
		return new ShareWeiXin(activity);
	}

	/** The bitmap goes into the media store first, to be handed over by its uri. */
	public void sharePhoto(Bitmap bmp, String description, boolean timeline) {
		// Writes a copy of the bitmap into the shared gallery, with description as both title and
		// description. insertImage returns null on failure, and then nothing is shared.
		String uri = MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), bmp,
				description, description);
		if (uri != null) {
			sharePhoto(Uri.parse(uri), description, timeline);
		}
	}

	public void sharePhoto(Uri uri, String description, boolean timeline) {
		Intent intent = shareIntent(timeline, "image/*", description);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		mActivity.startActivity(intent);
	}

	/** A photo on the web goes as its link. */
	public void sharePhoto(String url, String description, boolean timeline) {
		Intent intent = shareIntent(timeline, "text/plain", description);
		// No description: the URL alone. Otherwise "description url", separated by a space.
		intent.putExtra(Intent.EXTRA_TEXT, description == null ? url : description + " " + url);
		mActivity.startActivity(intent);
	}

	private static Intent shareIntent(boolean timeline, String type, String description) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// An explicit component skips the system chooser: the timeline screen or the friend
		// screen.
		intent.setComponent(new ComponentName(PACKAGE, timeline
				? "com.tencent.mm.ui.tools.ShareToTimeLineUI" : "com.tencent.mm.ui.tools.ShareImgUI"));
		intent.setType(type);
		intent.putExtra("Kdescription", description);
		// Required because the activity is started with a flag that opens WeChat's screen in its
		// own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
