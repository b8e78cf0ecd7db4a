/* Plain stand-in for the Sina Weibo SDK sign-in: no Weibo client or server is reached. authorize()
 * hands the listener only what a test set in `signInResult` ("uid", "access_token", "expires_in");
 * with none set, the sign-in is cancelled. */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
    public static Bundle signInResult;

    public SsoHandler(Activity activity, String appKey, String redirectUrl, String scope) {
    }

    /**
     * Answers before returning; the real sign-in answers only later.
     */
    public void authorize(WeiboAuthListener listener) {
        if (signInResult != null) {
            listener.onComplete(new Bundle(signInResult));
        } else {
            listener.onCancel();
        }
    }

    /** The result is handed over in authorize(), so no activity result waits for this. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
