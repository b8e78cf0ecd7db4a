package com.yy.yyalbum;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
