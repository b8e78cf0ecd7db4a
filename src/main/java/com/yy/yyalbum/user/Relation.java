/*
 * Byte codes for relations between users: follow states from -1 to 3 and album-sharing states from
 * 11 to 13.
 */
package com.yy.yyalbum.user;

public interface Relation {
    static final byte NOT_CARE = -1;
    static final byte NONE = 0;
    static final byte FOLLOWED = 1;
    static final byte FANS = 2;
    static final byte MUTUAL = 3;

    static final byte ALBUM_NONE = 11;
    static final byte ALBUM_WAIT = 12;
    static final byte ALBUM_SHARED = 13;

}
