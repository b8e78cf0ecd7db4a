/*
 * Parcelable holder for the metadata of a single gallery photo's post: post id, owner uid, like
 * flag, like and comment counts, and description text. writeToParcel and CREATOR must read and
 * write the fields in the same order (long, int, byte, int, int, string), or every field after the
 * first mismatch will be read wrongly. It is passed as a list to the gallery controller, which
 * indexes it by page.
 */
package com.yy.yyalbum.galary;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoGalaryExtraData implements Parcelable{
	
	private long mPostId;
	private int mOwnerUid;
	private boolean mIsLike;
	private int mLikeNum;
	private int mCommentNum;
	/**
	 * The no-argument constructor keeps this default. The full constructor stores whatever string
	 * it is given, including null.
	 */
	private String mDescription = DEFAULT_DESC_TEXT;
	private static final String DEFAULT_DESC_TEXT = "";
	public PhotoGalaryExtraData(){
		
	}

	public PhotoGalaryExtraData(long postId, int ownerId, boolean islike,
			int likenum, int commentnum, String desString) {
		mPostId = postId;
		mOwnerUid = ownerId;
		mIsLike = islike;
		mLikeNum = likenum;
		mCommentNum = commentnum;
		mDescription = desString;
	}
	
	public long getPostId() {
		return mPostId;
	}
	public void setPostId(long postId) {
		this.mPostId = postId;
	}
	public int getOwnerUid() {
		return mOwnerUid;
	}
	public void setOwnerUid(int owneruid) {
		this.mOwnerUid = owneruid;
	}
	public boolean getIsLike() {
		return mIsLike;
	}
	public void setIsLike(boolean isLike) {
		this.mIsLike = isLike;
	}
	public int getLikeNum() {
		return mLikeNum;
	}
	public void setLikeNum(int likeNum) {
		this.mLikeNum = likeNum;
	}
	public int getCommentNum() {
		return mCommentNum;
	}
	public void setCommentNum(int commentNum) {
		this.mCommentNum = commentNum;
	}
	public String getDescriptionString() {
		return mDescription;
	}
	public void setDescriptionString(String descriptionString) {
		this.mDescription = descriptionString;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mPostId);
		dest.writeInt(mOwnerUid);
		// The boolean is written as one byte, 1 or 0. On read, any non-zero byte becomes true.
		dest.writeByte( (byte) (mIsLike?1:0));
		dest.writeInt(mLikeNum);
		dest.writeInt(mCommentNum);
		dest.writeString(mDescription);
	}

	public static final Parcelable.Creator<PhotoGalaryExtraData> CREATOR = new Creator<PhotoGalaryExtraData>() {

		@Override
		public PhotoGalaryExtraData createFromParcel(Parcel source) {
			// Builds the object through the no-argument constructor and then overwrites every
			// field directly, so the default description only lasts until readString replaces it.
			PhotoGalaryExtraData data = new PhotoGalaryExtraData();
			data.mPostId = source.readLong();
			data.mOwnerUid = source.readInt();
			data.mIsLike = source.readByte() != 0;
			data.mLikeNum = source.readInt();
			data.mCommentNum = source.readInt();
			data.mDescription = source.readString();
			return data;
		}

		@Override
		public PhotoGalaryExtraData[] newArray(int size) {
			return new PhotoGalaryExtraData[size];
		}
	};

}
