/*
 * Registers the app with MiPush using the app id and key constants; the resulting id comes back
 * through MiPushMessageReceiver.onCommandResult.
 */
package com.yy.sdk.push.mipush;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

public class MiPushUtils {

	public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
	public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

	/**
	 * 注册小米push
	 */
	public static void regisiterMiPush(Context context) {
		MiPushClient.registerPush(context, MiPushUtils.APP_ID,
				MiPushUtils.APP_KEY);
	}
}
