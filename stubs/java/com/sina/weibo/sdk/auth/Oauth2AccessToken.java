/* Plain stand-in for the Sina Weibo SDK: an access token and its lifetime in seconds. */
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
    private final String mToken;
    private final long mExpiresTime;

    public Oauth2AccessToken(String accessToken, String expiresInSeconds) {
        mToken = accessToken;
        mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000;
    }

    public String getToken() {
        return mToken;
    }

    /** Epoch milliseconds. */
    public long getExpiresTime() {
        return mExpiresTime;
    }
}
