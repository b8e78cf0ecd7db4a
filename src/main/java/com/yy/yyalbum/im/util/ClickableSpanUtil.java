/*
 * A clickable span that, on click, parses its action string as a URI and starts an ACTION_VIEW
 * intent with it. setAction has to be called before the first click.
 */
package com.yy.yyalbum.im.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in a chat text: a click views its action uri ("http://..." or "mailto:...").
 */
public class ClickableSpanUtil extends ClickableSpan {
    private final Context mContext;
    private String mAction;

    public ClickableSpanUtil(Context context) {
        mContext = context;
    }

    public void setAction(String action) {
        mAction = action;
    }

    @Override
    public void onClick(View widget) {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mAction)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
