/*
 * Maps each sign-in platform to its app key, OAuth redirect URL and permission scope. A platform
 * with no case gets null for key and URL and an empty scope.
 */
package com.yy.yyalbum.sns;

import com.yy.yyalbum.sns.bind.SNSType;

/**
 * The app's keys with each sign-in platform. The values are placeholders to fill in.
 */
public class Constants {

	public static String getAppKey(SNSType type) {
		switch (type) {
		case SNSQQ:
			return "YOUR_QQ_APP_ID";
		case SNSSinaWeibo:
			return "YOUR_SINA_APP_KEY";
		case SNSYY:
			return "YOUR_YY_APP_KEY";
		default:
			return null;
		}
	}

	public static String getRedirectUrl(SNSType type) {
		switch (type) {
		case SNSQQ:
			return "https://oauth.example/callback/qq";
		case SNSSinaWeibo:
			return "https://oauth.example/callback/sina";
		case SNSYY:
			return "https://oauth.example/callback/yy";
		default:
			return null;
		}
	}

	public static String getScope(SNSType type) {
		switch (type) {
		case SNSQQ:
			return "get_user_info";
		case SNSSinaWeibo:
			return "all";
		// YY and RenRen have no case here, so they ask for an empty scope.
		default:
			return "";
		}
	}
}
