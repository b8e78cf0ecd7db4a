/*
 * Maps numeric login result codes to enum constants, and those constants on to a second set of
 * error codes. fromInt looks values up in a SparseArray filled from values() at class load.
 * toErrorCode translates a constant through a fixed HashMap.
 */
package com.yy.sdk.proto;

import android.util.SparseArray;

import com.yy.yyalbum.vl.VLDebug;

import java.util.HashMap;
import java.util.Map;

public enum LoginResCode {

    SUCCESS(200), WRONG_PASSWORD(401), USER_NON_EXIST(404), PIN_WRONG(521), PIN_NOEXIST(524), INVALID_APPSECRET(526), INVALID_COOKIE(527), USER_AUTH_FAIL(
            528), APP_BLACKLIST(530), USER_BLACKLIST(531), UNKNOWN_ERROR(-1);

    private final int value;
    private LoginResCode(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    private static final SparseArray<LoginResCode> intToTypeMap = new SparseArray<LoginResCode>();
    static {
        for (LoginResCode type : LoginResCode.values()) {
            // Each constant is keyed by its value; the values are distinct, so no entry overwrites
            // another.
            intToTypeMap.put(type.value, type);
        }
    }

    private static final Map<LoginResCode, Integer> resCodeToErrorCodeMap = new HashMap<LoginResCode, Integer>();
    static {
        resCodeToErrorCodeMap.put(LoginResCode.USER_NON_EXIST, 404);
        resCodeToErrorCodeMap.put(LoginResCode.PIN_WRONG, 521);
        resCodeToErrorCodeMap.put(LoginResCode.PIN_NOEXIST, 524);
        // Several codes are renumbered here, and WRONG_PASSWORD and USER_AUTH_FAIL both map to 23;
        // SUCCESS has no entry.
        resCodeToErrorCodeMap.put(LoginResCode.INVALID_APPSECRET, 21);
        resCodeToErrorCodeMap.put(LoginResCode.INVALID_COOKIE, 22);
        resCodeToErrorCodeMap.put(LoginResCode.USER_AUTH_FAIL, 23);
        resCodeToErrorCodeMap.put(LoginResCode.APP_BLACKLIST, 24);
        resCodeToErrorCodeMap.put(LoginResCode.USER_BLACKLIST, 25);
        resCodeToErrorCodeMap.put(LoginResCode.WRONG_PASSWORD, 23);
        resCodeToErrorCodeMap.put(LoginResCode.UNKNOWN_ERROR, 26);
    }

    public static LoginResCode fromInt(int i) {
        LoginResCode type = intToTypeMap.get(i);
        // A value outside the table, such as 500, is logged and treated as UNKNOWN_ERROR; -1 maps
        // there through the table without a log.
        if (type == null) {
            VLDebug.logE("[LoginResCode]unknown LoginResCode with value " + i);
            return UNKNOWN_ERROR;
        }
        return type;
    }

    public static int toErrorCode(LoginResCode resCode) {
        Integer errorCode = resCodeToErrorCodeMap.get(resCode);
        // SUCCESS, the only constant missing from the map, ends up here and throws
        // IllegalArgumentException, as does a null argument.
        if (errorCode == null) {
            throw new IllegalArgumentException("unknown LoginResCode with value " + resCode);
        }
        return errorCode;
    }
}
