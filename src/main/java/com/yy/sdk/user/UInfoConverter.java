/*
 * Packs a contact's gender, birthday and big-picture URL into one JSON object string under the
 * keys "gender", "birth" and "bigUrl".
 */
package com.yy.sdk.user;

import com.yy.yyalbum.vl.VLDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class UInfoConverter {

    private static final String JSON_KEY_GENDER = "gender";
    private static final String JSON_KEY_BIRTHDAY = "birth";
    private static final String JSON_KEY_BIG_URL = "bigUrl";
    
    /**
     * Returns null instead of throwing when org.json rejects a value; the failure is logged with
     * gender and birthday. With org.json, putting a null birthday or URL removes that key, so it
     * is left out of the result.
     */
    public static String composeContactBasicInfoJson(int gender, String birthday, String bigUrl) {
        JSONObject result = new JSONObject();
        try {
            result.put(JSON_KEY_GENDER, gender);
            result.put(JSON_KEY_BIRTHDAY, birthday);
            result.put(JSON_KEY_BIG_URL, bigUrl);
        } catch (JSONException ex) {
            VLDebug.logE("composeContactBasicInfoJson parse json failed:" + gender + "," + birthday, ex);
            return null;
        }
        return result.toString();
    }
}
