/* Plain stand-in for the RenRen SDK: no RenRen client or server is reached. login() signs in only
 * with what a test set in `signInToken` and `signInUid`; with none set, the sign-in is cancelled. */
package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;

public class RennClient {
    public interface LoginListener {
        void onLoginSuccess();
        void onLoginCanceled();
    }

    public static AccessToken signInToken;
    public static long signInUid;

    private static RennClient sInstance;
    private final RennService mService = new RennService();
    private LoginListener mLoginListener;
    private AccessToken mToken;
    private Long mUid;

    public static synchronized RennClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RennClient();
        }
        return sInstance;
    }

    public void init(String appId, String apiKey, String secretKey) {
    }

    public void setScope(String scope) {
    }

    public void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    public void login(Activity activity) {
        if (signInToken != null) {
            mToken = signInToken;
            mUid = signInUid;
            mLoginListener.onLoginSuccess();
        } else {
            mLoginListener.onLoginCanceled();
        }
    }

    public boolean isLogin() {
        return mToken != null;
    }

    public void logout() {
        mToken = null;
        mUid = null;
    }

    public AccessToken getAccessToken() {
        return mToken;
    }

    public Long getUid() {
        return mUid;
    }

    public RennService getRennService() {
        return mService;
    }
}
