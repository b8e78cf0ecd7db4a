/* Plain stand-in for the RenRen SDK: a signed-in user's token and its lifetime in seconds. */
package com.renn.rennsdk;

public class AccessToken {
    public String accessToken;
    public long expiresIn;
}
