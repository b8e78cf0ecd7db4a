/*
 * Carries a complaint's owner uid, post id and content between activities as a Parcelable, so the
 * complaint screen can read these three values and build its report request from them.
 */
package com.yy.yyalbum.galary;

import android.os.Parcel;
import android.os.Parcelable;

public class ComplaintTransferData implements Parcelable {
    private int mOwnerUid;
    private long mPostId;
    private String mContent;

    public ComplaintTransferData() {
    }

    public ComplaintTransferData(int ownerUid, long postId, String content) {
        mOwnerUid = ownerUid;
        mPostId = postId;
        mContent = content;
    }

    public int getOwnerUid() {
        return mOwnerUid;
    }

    public void setOwnerUid(int ownerUid) {
        mOwnerUid = ownerUid;
    }

    public long getPostId() {
        return mPostId;
    }

    public void setPostId(long postId) {
        mPostId = postId;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as int, long, string, and createFromParcel must read them back in
        // exactly this order or every later value is misread.
        dest.writeInt(mOwnerUid);
        dest.writeLong(mPostId);
        dest.writeString(mContent);
    }

    public static final Parcelable.Creator<ComplaintTransferData> CREATOR = new Parcelable.Creator<ComplaintTransferData>() {
        @Override
        public ComplaintTransferData createFromParcel(Parcel source) {
            // Uses the no-arg constructor and fills the fields directly, in the same order that
            // writeToParcel wrote them.
            ComplaintTransferData data = new ComplaintTransferData();
            data.mOwnerUid = source.readInt();
            data.mPostId = source.readLong();
            data.mContent = source.readString();
            return data;
        }

        @Override
        public ComplaintTransferData[] newArray(int size) {
            return new ComplaintTransferData[size];
        }
    };
}
