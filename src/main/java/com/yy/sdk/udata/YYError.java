/*
 * Integer result and error codes for the SDK, grouped as local states and errors (0 to 29),
 * out-of-sync codes (201 to 203) and the RES_ response codes. The class holds only constants and
 * maps no code to a message.
 */
package com.yy.sdk.udata;

public class YYError {
    public static final int NO_ERROR = 0;
    /**
     * RES_SUCCESS is 200 while NO_ERROR is 0, so check which scheme a result uses before comparing
     * it.
     */
    public static final int RES_SUCCESS = 200;
    public static final int RES_FAILED = 1;

    public static final int CODE_NETWORK_UNAVAILABLE = 2;
    public static final int CODE_LINKD_DISCONNECTED = 3;
    public static final int CODE_LINKD_CONNECTED = 4;
    public static final int CODE_LINKD_CONNECTING = 5;
    public static final int CODE_PINCODE_ERROR = 6;
    public static final int CODE_LOGIN_FAILED = 7;


    public static final int INVALID_ARG = 8;
    public static final int INVALID_STATE = 9;
    public static final int CONNECT_FAIL = 10;

    public static final int E_NETWORK = 11;
    public static final int UNKNOWN = 12;
    public static final int TIMEOUT = 13;
    public static final int NULL_DATA = 14;
    public static final int INVALID_DATA = 15;
    public static final int SERVER_REJECT = 16;
    public static final int IM_KICK = 17;
    public static final int GLOBAL_KICK = 18;
    public static final int CANCELLED = 19;
    public static final int E_INTERNAL = 20;
    public static final int INVALID_APPSECRET = 21;
    public static final int INVALID_COOKIE = 22;
    public static final int USER_AUTH_FAIL = 23;
    public static final int APP_BLACKLIST = 24;
    public static final int USER_BLACKLIST = 25;
    public static final int SERVER_UNKNOWN = 26;

    public static final int COOKIE_EXPIRE = 29;

    /**
     * Shares the value 4 with CODE_LINKD_CONNECTED, so the two cannot both be case labels in one
     * switch, and a value of 4 alone does not tell them apart.
     */
    public static final int AUTH_EUIDPASS = 4;
    /**
     * Shares the value 200 with RES_SUCCESS, so the same switch limit applies.
     */
    public static final int E_SYNCING = 200;

    public static final int PHOTO_OUTOF_SYNC = 201;
    public static final int FACE_OUTOF_SYNC = 202;
    public static final int ALBUM_OUTOF_SYNC = 203;

    /**
     * Sits in the local range next to COOKIE_EXPIRE; no constant here uses 27.
     */
    public static final int NEED_RELOGIN = 28;

    public static final int RES_USER_NO_ACTIVE = 532;
    public static final int RES_USER_NO_PASSWORD = 533;
    public static final int RES_ENONEXIST = 404;
    public static final int RES_ECONFLICT = 409;
    public static final int RES_DATABASE_TRANSACTION_FAILED = 415;
    public static final int RES_PIN_WRONG = 521;
    public static final int RES_PIN_EXISTS = 522;
    public static final int RES_PIN_NOEXIST = 524;
    public static final int RES_PIN_SEND_ERROR = 525;
    public static final int RES_VERSION_TOO_LOW = 505;
    public static final int RES_ETOGROUPLIMIT = 788;
}
