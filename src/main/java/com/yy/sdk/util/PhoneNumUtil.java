package com.yy.sdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

/**
 * Phone numbers as the app keeps them: the country calling code followed by the national number,
 * digits only, e.g. "8613800000000". Parsing and validation are libphonenumber's.
 */
public class PhoneNumUtil {
    private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();

    /** The phone number of the active SIM as a long, 0 when unknown. */
    public static long getActivePhone(Context context) {
        TelephonyInfo info = TelephonyInfo.newInstance(context);
        // SIM1 is tried first; SIM2 only when SIM1 gives no number.
        String phone = processPhoneImsiPair(context, info.getImsiSIM1(), info.getSIM1Number());
        if (TextUtils.isEmpty(phone)) {
            phone = processPhoneImsiPair(context, info.getImsiSIM2(), info.getSIM2Number());
        }
        // The calling code and national number together fit well within a long.
        return TextUtils.isEmpty(phone) ? 0 : Long.parseLong(phone);
    }

    /**
     * The full number of the SIM with this imsi: the number the SIM reports, which is remembered in
     * PhoneIdCache, or else the one remembered before; "" when neither is known.
     */
    public static String processPhoneImsiPair(Context context, String imsi, String number) {
        PhoneIdCache cache = PhoneIdCache.getInstance(context.getApplicationContext());
        String phone = null;
        if (!TextUtils.isEmpty(number)) {
            try {
                // Parsed with the device's country as default, so a national-format number gets
                // that calling code.
                phone = toFull(UTIL.parse(number, DeviceInfo.countryISOCode(context)));
            } catch (NumberParseException e) {
            }
        }
        // A missing or unparsable number falls back to the remembered record and leaves it
        // unchanged.
        if (TextUtils.isEmpty(phone)) {
            return cache.getRecord(imsi);
        }
        // Remembered per imsi, so a later read that finds no line number still gets this one.
        cache.putRecord(imsi, phone);
        return phone;
    }

    /** (country calling code, national number) of a full number, or null if it does not parse. */
    public static Pair<String, String> formatPhoneAndAreaCode(String fullPhone) {
        if (TextUtils.isEmpty(fullPhone)) {
            return null;
        }
        // The '+' makes libphonenumber read the leading digits as the calling code, e.g.
        // "8613800000000" gives ("86", "13800000000").
        return formatPhoneAndAreaCode(fullPhone.startsWith("+") ? fullPhone : "+" + fullPhone, null);
    }

    /** As above for a number that may lack the calling code of the country isoCode. */
    public static Pair<String, String> formatPhoneAndAreaCode(String phone, String isoCode) {
        try {
            PhoneNumber pn = UTIL.parse(phone, isoCode);
            // The national significant number leaves out any national trunk prefix.
            return new Pair<String, String>(String.valueOf(pn.getCountryCode()), UTIL.getNationalSignificantNumber(pn));
        } catch (NumberParseException e) {
            return null;
        }
    }

    /** E.g. "+86 138 0000 0000" for "8613800000000". */
    public static String formatWithAreaCodeForReadable(String phoneWithCountry, String isoCode) {
        try {
            return UTIL.format(UTIL.parse("+" + phoneWithCountry, isoCode), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            // When it does not parse, the input is shown unchanged with a '+' in front.
            return "+" + phoneWithCountry;
        }
    }

    /** Whether a full number (calling code first, no '+') could be a phone number. */
    public static boolean validatePossiblePhone(String phoneWithCountry) {
        try {
            // Checks only whether the length fits the region, not whether the number is assigned.
            return UTIL.isPossibleNumber(UTIL.parse("+" + phoneWithCountry, null));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /** E.g. "CN" for 86; "ZZ" for an unknown code. */
    public static String getISOCodeFromAreaCode(int areaCode) {
        return UTIL.getRegionCodeForCountryCode(areaCode);
    }

    private static String toFull(PhoneNumber pn) {
        // No '+' or separator, e.g. 44 and 2071234567 give "442071234567".
        return pn.getCountryCode() + UTIL.getNationalSignificantNumber(pn);
    }
}
