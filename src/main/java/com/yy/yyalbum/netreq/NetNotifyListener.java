/*
 * Callback receiving a decoded server push for a registered uri.
 */
package com.yy.yyalbum.netreq;

public interface NetNotifyListener {
    public void onRecvNetNotify(Object res);
}
