/*
 * Holds one photo entry of an album, with the INCLOUD_ constants giving values for its inCloud
 * sync status.
 */
package com.yy.yyalbum.album;

import android.text.TextUtils;

public class AlbumPhoto {

    // Photo DSync status
    public static final int INCLOUD_NONE = 0;
    public static final int INCLOUD_ADDED = 1;
    public static final int INCLOUD_DELETED = 2;

    public long seqNo;
    public String photoMd5;
    public String extra;
    public int fromUid;
    public long groupTime;
    public int inCloud;
    public int isNew;

    /**
     * Compares every field except seqNo, so two entries with different sequence numbers but equal
     * content match; a null argument gives false.
     */
    public boolean equalsNSeq(AlbumPhoto other) {

        if (other == null) {
            return false;
        }

        if (this == other) {
            return true;
        }

        if (!(TextUtils.equals(this.photoMd5, other.photoMd5) &&
                TextUtils.equals(this.extra, other.extra) &&
                this.fromUid == other.fromUid &&
                this.groupTime == other.groupTime &&
                this.inCloud == other.inCloud &&
                this.isNew == other.isNew)) {
            return false;
        }

        return true;
    }
}
