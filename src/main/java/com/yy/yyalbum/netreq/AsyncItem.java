/*
 * Pairs one stored request row with the registration that supplies its response class and handler.
 */
package com.yy.yyalbum.netreq;

public class AsyncItem {
    public AsyncOpMgr.ReqItem req;
    public AsyncOpMgr.RegItem reg;
}
