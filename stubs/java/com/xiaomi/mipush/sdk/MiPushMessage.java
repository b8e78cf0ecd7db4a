/* Plain stand-in for the Xiaomi MiPush SDK: a pushed message. */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
    private final String mTitle;
    private final String mDescription;
    private final String mContent;
    private final HashMap<String, String> mExtra = new HashMap<String, String>();

    public MiPushMessage(String title, String description, String content, Map<String, String> extra) {
        mTitle = title;
        mDescription = description;
        mContent = content;
        if (extra != null) {
            mExtra.putAll(extra);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getContent() {
        return mContent;
    }

    public Map<String, String> getExtra() {
        return mExtra;
    }
}
