/*
 * Maps a system language code, such as the one from Locale.getDefault().getLanguage(), to the
 * short language id sent in requests like PGetPINCode. The checks run in order, the first match
 * wins, and EN is the fallback.
 */
package com.yy.sdk.lbs.req;

import android.text.TextUtils;

import com.yy.yyalbum.vl.VLDebug;

import java.util.Locale;

public class LangUtils {
    public static final short AR = (short) 11;
    public static final short DE = (short) 4;
    public static final short EN = (short) 2;
    public static final short ES = (short) 8;
    public static final short FR = (short) 5;
    public static final short JA = (short) 6;
    public static final short KO = (short) 10;
    public static final short NONE = (short) 0;
    public static final short PT = (short) 9;
    public static final short RU = (short) 7;
    public static final short ZH_CN = (short) 1;
    public static final short ZH_TW = (short) 3;

    public static final short fromSys(String lang) {
        VLDebug.logD("PYYLang.fromSys:" + lang);
        // Taiwan and China share the language "zh", so the default locale's country tells them
        // apart.
        if (Locale.TAIWAN.getLanguage().equalsIgnoreCase(lang) && Locale.TAIWAN.getCountry().equals(Locale.getDefault().getCountry())) {
            return ZH_TW;
        }
        // Null or empty input counts as simplified Chinese. For example, "zh" with default country
        // "HK" lands here, while "zh" with "TW" has already returned ZH_TW.
        if (Locale.CHINA.getLanguage().equalsIgnoreCase(lang) || TextUtils.isEmpty(lang)) {
            return ZH_CN;
        }
        if (Locale.GERMANY.getLanguage().equalsIgnoreCase(lang)) {
            return DE;
        }
        if (Locale.FRANCE.getLanguage().equalsIgnoreCase(lang)) {
            return FR;
        }
        if (Locale.JAPAN.getLanguage().equalsIgnoreCase(lang)) {
            return JA;
        }
        if (Locale.KOREA.getLanguage().equalsIgnoreCase(lang)) {
            return KO;
        }
        // Any other code, such as "es" or "ru", gives EN, so ES, PT, RU, AR and NONE are never
        // returned by this method.
        return EN;
    }
}
