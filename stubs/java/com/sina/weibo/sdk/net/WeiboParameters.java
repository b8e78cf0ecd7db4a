/* Plain stand-in for the Sina Weibo SDK: the parameters of an API request, in insertion order;
 * values are Strings or, for an upload, a Bitmap. */
package com.sina.weibo.sdk.net;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;

public class WeiboParameters {
    private final LinkedHashMap<String, Object> mParams = new LinkedHashMap<String, Object>();

    public void put(String key, String value) {
        mParams.put(key, value);
    }

    public void put(String key, Bitmap value) {
        mParams.put(key, value);
    }

    public Object get(String key) {
        return mParams.get(key);
    }
}
