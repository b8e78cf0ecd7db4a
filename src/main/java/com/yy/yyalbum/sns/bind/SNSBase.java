package com.yy.yyalbum.sns.bind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Date;

/**
 * A third-party account as its platform's sign-in handed it back. Subclasses run the sign-in; the
 * token is kept in a JSON file per platform and reused until it expires or the user logs out.
 */
public class SNSBase {
	public String mAccessToken;
	public String mUserId;
	/** Expiry, epoch milliseconds as digits (read back with Utils.dateFromString). */
	public String mExpiresAt;
	/** The authorization code of the YYAuth sign-in; it is good for one login, so it is never stored. */
	public String mCode;

	protected final SNSType mType;
	/** As given to SNS.setupPlatform: app key or id first. */
	protected final String[] mConfig;
	protected Context mContext;
	private SNSCallback mCallback;

	protected SNSBase(SNSType type, String[] config) {
		mType = type;
		mConfig = config;
	}

	public static String typeName(SNSType type) {
		return type.mName;
	}

	static File tokenFile(Context ctx, SNSType type) {
		return new File(ctx.getFilesDir(), "sns_" + type.mName + ".json");
	}

	void init(Context ctx) {
		// The account stays in SNS's static cache, so it keeps the application context rather than
		// the activity.
		mContext = ctx.getApplicationContext();
		String saved = Utils.readContentFromFile(tokenFile(mContext, mType));
		// A missing or blank file leaves the fields null, so the session is invalid and bind signs
		// in.
		if (!Utils.isBlankContent(saved)) {
			try {
				JSONObject json = new JSONObject(saved);
				mAccessToken = json.getString("access_token");
				mUserId = json.getString("uid");
				mExpiresAt = json.getString("expires_at");
			} catch (JSONException e) {
				// A malformed file clears only the token, which is enough to make isSessionValid
				// false.
				mAccessToken = null;
			}
		}
	}

	protected boolean isSessionValid() {
		Date expires = Utils.dateFromString(mExpiresAt);
		// Valid needs a non-blank token and an expiry that parses and lies in the future.
		return !Utils.isBlankString(mAccessToken) && expires != null
				&& expires.getTime() > System.currentTimeMillis();
	}

	void bind(Activity activity, SNSCallback cb) {
		// Stored before authorize, because the sign-in reports back through done.
		mCallback = cb;
		if (isSessionValid()) {
			done(null);
		} else {
			authorize(activity);
		}
	}

	/** Starts the platform's sign-in, which ends in onAuthorized or done(exception). */
	protected void authorize(Activity activity) {
	}

	protected void onAuthorized(String token, String userId, long expiresInSeconds) {
		mAccessToken = token;
		mUserId = userId;
		// Computed in long: expires_in 7776000 s gives now + 7,776,000,000 ms.
		mExpiresAt = String.valueOf(System.currentTimeMillis() + expiresInSeconds * 1000);
		try {
			JSONObject json = new JSONObject();
			json.put("access_token", token);
			json.put("uid", userId);
			json.put("expires_at", mExpiresAt);
			// Saved so that init in a later run can reuse the token.
			Utils.saveContentToFile(json.toString(), tokenFile(mContext, mType));
		} catch (JSONException e) {
			// the token is still good for this run
		}
		done(null);
	}

	protected void done(SNSException e) {
		// The callback is cleared before it is called, so a second done for the same bind is
		// ignored.
		SNSCallback cb = mCallback;
		mCallback = null;
		if (cb != null) {
			cb.done(e == null ? this : null, e);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void logout() {
	}
}
