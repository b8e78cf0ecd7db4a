/*
 * Holds one selected photo or face and passes it between components as a Parcelable. The factories
 * build items from photo or face lists. The parcel order is flag byte, photo md5, face id, face
 * md5, and the constructor must read it in that same order.
 */
package com.yy.yyalbum.albumui;

import android.os.Parcel;
import android.os.Parcelable;

import com.yy.yyalbum.face.FaceInfo;
import com.yy.yyalbum.photo.PhotoInfo;

import java.util.ArrayList;
import java.util.List;

public class CheckedItem implements Parcelable {
	public boolean isFace;
	public String photoMd5;
	public String faceId;
	public String faceMd5;
	
	/**
	 * Photo items leave faceId and faceMd5 null.
	 */
	public static ArrayList<CheckedItem> fromPhotoInfoList(List<PhotoInfo> photos) {
		ArrayList<CheckedItem> ret = new ArrayList<CheckedItem>();
		for (PhotoInfo photo : photos) {
			CheckedItem item = new CheckedItem();
			item.photoMd5 = photo.mPhotoMd5;
			item.isFace = false;
			ret.add(item);
		}
		return ret;
	}
	
	/**
	 * Face items keep the photo md5 alongside the face's own id and md5.
	 */
	public static ArrayList<CheckedItem> fromFaceInfoList(List<FaceInfo> faces) {
		ArrayList<CheckedItem> ret = new ArrayList<CheckedItem>();
		for (FaceInfo face : faces) {
			CheckedItem item = new CheckedItem();
			ret.add(item);
			item.photoMd5 = face.mPhotoMd5;
			item.isFace = true;
			item.faceId = face.mFaceId;
			item.faceMd5 = face.mFaceMd5;
		}
		return ret;
	}


	public CheckedItem() {
		
	}
	
	/**
	 * Mirrors writeToParcel's order; any positive byte reads as a face.
	 */
	public CheckedItem(Parcel source) {
		isFace = source.readByte() > 0 ? true : false;
		photoMd5 = source.readString();
		faceId = source.readString();
		faceMd5 = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (isFace ? 1 : 0));
		dest.writeString(photoMd5);
		dest.writeString(faceId);
		dest.writeString(faceMd5);
	}
	
	public static final Parcelable.Creator<CheckedItem> CREATOR = new Creator<CheckedItem>() {
		@Override
		public CheckedItem createFromParcel(Parcel source) {
			return new CheckedItem(source);
		}
	
		@Override
		public CheckedItem[] newArray(int size) {
			return null;
		}
	
	};

}
