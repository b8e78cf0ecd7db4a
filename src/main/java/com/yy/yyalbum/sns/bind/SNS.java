/*
 * Keeps two static maps keyed by platform: the config arrays given by setupPlatform and the
 * account objects built from them. bindWithCallback looks up the config and builds and initializes
 * a new account when there is none or its config differs. It then hands the bind to that account.
 * onActivityResult forwards results to the same account, and logout deletes the token file and
 * drops the account. Every method that touches the maps is synchronized on the class.
 */
package com.yy.yyalbum.sns.bind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Entry point for third-party sign-in: set a platform up with its keys, then bind, which reuses a
 * stored token while it is valid and runs the platform's sign-in otherwise.
 */
public class SNS {
	private static final HashMap<SNSType, String[]> sConfigs = new HashMap<SNSType, String[]>();
	private static final HashMap<SNSType, SNSBase> sAccounts = new HashMap<SNSType, SNSBase>();

	public static void setupPlatform(SNSType type, String appKey, String redirectUrl, String scope)
			throws SNSException {
		setup(type, appKey, redirectUrl, scope);
	}

	public static void setupPlatform(SNSType type, String appId, String apiKey, String secretKey,
			String scope) throws SNSException {
		setup(type, appId, apiKey, secretKey, scope);
	}

	private static synchronized void setup(SNSType type, String... config) throws SNSException {
		// The first config entry is the app key or id; a blank one is refused, so a stored config
		// always has one.
		if (Utils.isBlankString(config[0])) {
			throw new SNSException("no app key for " + type);
		}
		sConfigs.put(type, config);
	}

	public static synchronized void bindWithCallback(Activity activity, SNSType type, SNSCallback cb) {
		String[] config = sConfigs.get(type);
		if (config == null) {
			cb.done(null, new SNSException(type + " is not set up"));
			return;
		}
		SNSBase account = sAccounts.get(type);
		// Arrays.equals compares contents, so setting up the same values again keeps the account
		// and its loaded token, while any changed value replaces it.
		if (account == null || !Arrays.equals(account.mConfig, config)) {
			if (type == SNSType.SNSQQ) {
				account = new SNSQQ(config);
			} else if (type == SNSType.SNSSinaWeibo) {
				account = new SNSSinaWeibo(config);
			} else if (type == SNSType.SNSYY) {
				account = new SNSYY(config);
			} else {
				// Any type not matched above falls to RenRen, which reads four config entries and
				// so needs the five-argument setupPlatform; the other platforms read at most
				// three.
				account = new SNSRenRen(config);
			}
			// init loads the saved token before the bind, so bind can reuse it without a new
			// sign-in.
			account.init(activity);
			sAccounts.put(type, account);
		}
		account.bind(activity, cb);
	}

	public static synchronized void onActivityResult(int requestCode, int resultCode, Intent data,
			SNSType type) {
		SNSBase account = sAccounts.get(type);
		if (account != null) {
			account.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** The platform of a third-party login name ("qq_123"), or null for any other name. */
	public static SNSType getSNSnsType(String loginName) {
		if (loginName == null || loginName.indexOf('_') < 0) {
			return null;
		}
		// Cuts at the first underscore: "qq_123" gives "qq" and SNSQQ, "sina_a_b" gives "sina",
		// and "_x" gives an empty prefix that matches no type.
		String prefix = loginName.substring(0, loginName.indexOf('_'));
		for (SNSType type : SNSType.values()) {
			if (type.mName.equals(prefix)) {
				return type;
			}
		}
		return null;
	}

	/** Forgets the platform's stored token. */
	public static synchronized void logout(Context ctx, SNSType type) {
		// The file is deleted even when no account is in the map, so a token saved in an earlier
		// run is forgotten as well.
		SNSBase.tokenFile(ctx, type).delete();
		SNSBase account = sAccounts.remove(type);
		if (account != null) {
			account.logout();
		}
	}
}
