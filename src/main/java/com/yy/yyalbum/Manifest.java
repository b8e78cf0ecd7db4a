/*
 * Holds the full names of this package's two custom permissions as string constants.
 */
package com.yy.yyalbum;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.yy.yyalbum.permission.C2D_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.yy.yyalbum.permission.MIPUSH_RECEIVE";
    }
}
