/*
 * Gathers the service id and the URIs of the password request and reply in one place.
 */
package com.yy.sdk.user.proto;

public class UserProtoUri {
    public static final int IMDB_SVID = 29;

    public static final int PUpdatePasswordURI= PUpdatePassword.URI;
    public static final int PUpdatePasswordResURI= PUpdatePasswordRes.URI;
}
