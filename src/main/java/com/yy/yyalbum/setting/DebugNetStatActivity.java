/*
 * Debug screen that shows per-URI and HTTP traffic statistics as plain text in a scrollable view.
 * The view is built in code and filled once in onCreate, so the numbers do not refresh while the
 * screen stays open.
 */
package com.yy.yyalbum.setting;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.netreq.HttpTraffics;
import com.yy.yyalbum.netreq.UriTraffics;

public class DebugNetStatActivity extends YYAlbumBaseActivity {
    @Override
    protected boolean needCheckLoginInfo() {
        // Returns false to switch off the login-info check hook in the base activity, so the
        // screen can open without login data.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView sv = new ScrollView(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        sv.setLayoutParams(lp);
        TextView tv = new TextView(this);
        ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp2);
        tv.setVerticalScrollBarEnabled(true);
        sv.addView(tv);
        setContentView(sv);

        String uriStat = UriTraffics.instance().toString();
        String httpStat = HttpTraffics.instance().toString();
        // A dashed separator line divides the two reports.
        tv.setText(uriStat + "-----------------------\n" + httpStat);
    }
}
