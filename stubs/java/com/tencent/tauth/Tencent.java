/* Plain stand-in for the Tencent QQ open SDK: no QQ client or server is reached. login() hands the
 * listener only what a test set in `signInResult` (JSON with "openid", "access_token" and
 * "expires_in" in seconds); with none set, the sign-in is cancelled. A share is never made and is
 * reported as cancelled. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public class Tencent {
    public static JSONObject signInResult;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * Answers at once; a real QQ login answers later.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        if (signInResult != null) {
            listener.onComplete(signInResult);
        } else {
            listener.onCancel();
        }
        return 0;
    }

    public void logout(Context context) {
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onCancel();
    }
}
