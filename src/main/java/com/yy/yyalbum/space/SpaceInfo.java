/*
 * Holds a user's space and bonus counters, converts them to and from a JSON string keyed by
 * JsonConsts, and formats byte counts as readable strings. buildJson and buildSpaceInfo are
 * inverses: null maps to an empty string and back. Size helpers use binary multiples of 1024.
 */
package com.yy.yyalbum.space;

import android.text.TextUtils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录当前的空间信息
 */
public class SpaceInfo {
    /**
     * Each row is threshold, divisor, number pattern and unit letter; getSizeString takes the
     * first row whose threshold is below the size, so rows must stay ordered from largest
     * threshold to smallest.
     */
    private static Object[][] SIZE_MAP = {{getGigaSize(1), getGigaSize(1), "##0.00", "G"},
            {getMegaSize(100), getMegaSize(1), "###0", "M"}, {getMegaSize(10), getMegaSize(1), "###0.0", "M"},
            {getMegaSize(1), getMegaSize(1), "##0.00", "M"}, {getKiloSize(100), getKiloSize(1), "###0", "K"},
            {getKiloSize(10), getKiloSize(1), "###0.0", "K"}, {getKiloSize(1), getKiloSize(1), "##0.00", "K"},};

    public long mRefSpace;
    public long mLastLoginTime;
    public long mLoginBonusWeek;
    public int mLoginCountWeek;
    public int mInviteCount;
    public int mShareSqFlag;
    public int mMessageFlag;
    public int mAllPhotoUploadFlag;
    public long mRegisterTime;

    public static long getTeraSize(long tera) {
        return tera * 1024 * 1024 * 1024 * 1024;
    }

    public static long getGigaSize(long giga) {
        return giga * 1024 * 1024 * 1024;
    }

    public static long getMegaSize(long mega) {
        return mega * 1024 * 1024;
    }

    public static long getKiloSize(long kilo) {
        return kilo * 1024;
    }

    /**
     * Example: 1536 bytes passes every row down to the 1K threshold, 1536 / 1024 = 1.5 with
     * pattern ##0.00 gives "1.50KB"; exactly 1024 fails the strict check and gives "1024B".
     */
    public static String getSizeString(long size) {
        String ret;
        for (Object[] set : SIZE_MAP) {
            if (size > (Long) set[0]) {
                double va = (double) size / (Long) set[1];
                ret = new DecimalFormat((String) set[2]).format(va) + (String) set[3] + "B";
                return ret;
            }
        }
        // Sizes up to 1024 bytes, including zero and negatives, fall through to a plain byte
        // count.
        ret = String.valueOf(size) + "B";
        return ret;
    }

    public static String getMegaSizeString(long size) {
        return getRawMegaSizeString(size) + "M";
    }

    public static String getRawMegaSizeString(long size) {
        String ret;
        // Example: 2359296 bytes is 2.25 MiB, and the "####" pattern drops the fraction to give
        // "2"; anything up to exactly 1 MiB yields "0".
        if (size > getMegaSize(1)) {
            double va = (double) size / getMegaSize(1);
            ret = new DecimalFormat("####").format(va);
        } else {
            ret = "0";
        }
        return ret;
    }

    public static SpaceInfo getDefaultSpaceInfo() {
        SpaceInfo space = new SpaceInfo();
        // Default reference space is 500 GiB; mRegisterTime keeps its field default of 0.
        space.mRefSpace = getGigaSize(500);
        space.mLastLoginTime = 0;
        space.mLoginBonusWeek = 0;
        space.mLoginCountWeek = 0;
        space.mInviteCount = 0;
        space.mShareSqFlag = 0;
        space.mMessageFlag = 0;
        space.mAllPhotoUploadFlag = 0;
        return space;
    }

    public static SpaceInfo buildSpaceInfo(String json) {
        SpaceInfo space;
        // Null or empty input gives null rather than a default object.
        if (TextUtils.isEmpty(json)) {
            space = null;
        } else {
            space = new SpaceInfo();
            try {
                JSONObject obj = new JSONObject(json);
                space.mRefSpace = obj.getLong(JsonConsts.KEY_SPACE);
                space.mLastLoginTime = obj.getLong(JsonConsts.KEY_LAST_LOGIN);
                space.mLoginBonusWeek = obj.getLong(JsonConsts.KEY_LBONUS_WEEK);
                space.mLoginCountWeek = obj.getInt(JsonConsts.KEY_LCOUNT_WEEK);
                space.mInviteCount = obj.getInt(JsonConsts.KEY_INVITE_COUNT);
                space.mShareSqFlag = obj.getInt(JsonConsts.KEY_SHARE_FLAG);
                space.mMessageFlag = obj.getInt(JsonConsts.KEY_MESSAGE_FLAG);
                space.mAllPhotoUploadFlag = obj.getInt(JsonConsts.KEY_UPLOAD_FLAG);
                // The register time key is optional; when absent mRegisterTime stays 0, while
                // every other key is required and a missing one makes the whole result null.
                if(obj.has(JsonConsts.KEY_REGISTER_TIME)){
                    space.mRegisterTime=obj.getLong(JsonConsts.KEY_REGISTER_TIME);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                space = null;
            }
        }
        return space;
    }

    public static String buildJson(SpaceInfo space) {
        String json;
        if (space == null) {
            // An empty string here round-trips to null through buildSpaceInfo.
            json = "";
        } else {
            JSONObject obj = new JSONObject();
            try {
                obj.put(JsonConsts.KEY_SPACE, space.mRefSpace);
                obj.put(JsonConsts.KEY_LAST_LOGIN, space.mLastLoginTime);
                obj.put(JsonConsts.KEY_LBONUS_WEEK, space.mLoginBonusWeek);
                obj.put(JsonConsts.KEY_LCOUNT_WEEK, space.mLoginCountWeek);
                obj.put(JsonConsts.KEY_INVITE_COUNT, space.mInviteCount);
                obj.put(JsonConsts.KEY_SHARE_FLAG, space.mShareSqFlag);
                obj.put(JsonConsts.KEY_MESSAGE_FLAG, space.mMessageFlag);
                obj.put(JsonConsts.KEY_UPLOAD_FLAG, space.mAllPhotoUploadFlag);
                // Always written, so JSON built here always parses with the register time present.
                obj.put(JsonConsts.KEY_REGISTER_TIME,space.mRegisterTime);
                json = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                json = "";
            }
        }
        return json;
    }

    public SpaceInfo copy(){
        SpaceInfo copy=new SpaceInfo();
        copy.mRefSpace = this.mRefSpace;
        copy.mLastLoginTime = this.mLastLoginTime;
        copy.mLoginBonusWeek = this.mLoginBonusWeek;
        copy.mLoginCountWeek = this.mLoginCountWeek;
        copy.mInviteCount = this.mInviteCount;
        copy.mShareSqFlag = this.mShareSqFlag;
        copy.mMessageFlag = this.mMessageFlag;
        copy.mAllPhotoUploadFlag = this.mAllPhotoUploadFlag;
        return copy;
    }
}
