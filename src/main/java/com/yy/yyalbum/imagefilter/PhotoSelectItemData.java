/*
 * Holds a mutable, parcelable record for one photo keyed by its md5. The record covers selection
 * state (checked and its order number checkIndex), the chosen filter index, the image size looked
 * up in the album database, and text-overlay and transform values. Constructing one reads
 * AlbumModel through VLApplication.instance(), so the application model must be available, even
 * when an instance is only being unparcelled. writeToParcel and CREATOR transfer every field in
 * one fixed order.
 */
package com.yy.yyalbum.imagefilter;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;

import java.util.ArrayList;

public class PhotoSelectItemData implements Parcelable{
    public String photoMd5;
    public boolean checked;
    public int checkIndex;
    public int filterIndex;
    public int imageWidth;
    public int imageHeight;
    public boolean mEnabled;
    public boolean mTexted;
    public String mText;
    public int mTextCenterX;
    public int mTextCenterY;
    public int mTextWidth;
    public int mTextHeight;
    public int mTextRotate;
    public int mTextColor;
    public int mRelImageWidth;
    public int mRelImageHeight;
    public float mScale;   
    public float mTransX;
    public float mTransY;
    
    /**
     * Starts unchecked with filter index 0.
     */
    public PhotoSelectItemData(String photoMd5) {
        this(photoMd5, false, 0);
    }
    
    public PhotoSelectItemData(String photoMd5, boolean imageChecked, int imageFilterIndex) {
        this.photoMd5 = photoMd5;
        this.checked = imageChecked;
        this.checkIndex = 0;
        this.filterIndex = imageFilterIndex;
        // If the album database has no entry for this md5, imageWidth and imageHeight stay 0.
        AlbumModel albumModel = VLApplication.instance().getModel(AlbumModel.class);
        PhotoInfo photoInfo = albumModel.getAlbumPhotoInfoDB(photoMd5);
        if(photoInfo != null){
            VLDebug.Assert(photoInfo != null);
            this.imageWidth = photoInfo.mWidth;
            this.imageHeight = photoInfo.mHeight;
        }
        
        // mScale, mTransX and mTransY are not set here and so start at 0.0f.
        this.mEnabled = false;
        this.mTexted = true;
        this.mText = "";
        this.mTextCenterX = 200;
        this.mTextCenterY = 200;
        this.mTextWidth = 0;
        this.mTextHeight = 0;
        this.mTextRotate = 0;
        this.mTextColor = Color.WHITE;
        this.mRelImageWidth = 0;
        this.mRelImageHeight = 0;
    }
    
    /**
     * A null list gives null; otherwise there is one new item per md5, in order, with duplicates
     * producing separate items.
     */
    public static ArrayList<PhotoSelectItemData> photoSelectItemDatasFromMd5s(ArrayList<String> md5s){
        ArrayList<PhotoSelectItemData> result;
        if(md5s == null){
            result = null;
        }else{
            result = new ArrayList<PhotoSelectItemData>();
            for(String md5 : md5s){
                PhotoSelectItemData itemData = new PhotoSelectItemData(md5);
                result.add(itemData);
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes must match the reads in createFromParcel exactly; a new field has to be
     * added at the same position in both places. Booleans travel as the ints 1 and 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.photoMd5);
        dest.writeInt(this.checked? 1 : 0);
        dest.writeInt(this.checkIndex);
        dest.writeInt(this.filterIndex);
        dest.writeInt(this.imageWidth);
        dest.writeInt(this.imageHeight);
        dest.writeInt(mEnabled ? 1 : 0);
        dest.writeInt(mTexted ? 1 : 0);
        dest.writeString(mText);
        dest.writeInt(mTextCenterX);
        dest.writeInt(mTextCenterY);
        dest.writeInt(mTextWidth);
        dest.writeInt(mTextHeight);
        dest.writeInt(mTextRotate);
        dest.writeInt(mTextColor);
        dest.writeInt(mRelImageWidth);
        dest.writeInt(mRelImageHeight);
        dest.writeFloat(mScale);
        dest.writeFloat(mTransX);
        dest.writeFloat(mTransY);
    }
    
    public static final Parcelable.Creator<PhotoSelectItemData> CREATOR = new Parcelable.Creator<PhotoSelectItemData>() {
        public PhotoSelectItemData createFromParcel(Parcel source) {
            // The constructor's values are all overwritten below, but it still performs its album
            // lookup for this placeholder.
            PhotoSelectItemData cus = new PhotoSelectItemData("");
            cus.photoMd5 = source.readString();
            // Any nonzero int reads back as true.
            cus.checked = source.readInt() == 0? false : true;
            cus.checkIndex = source.readInt();
            cus.filterIndex = source.readInt();
            cus.imageWidth = source.readInt();
            cus.imageHeight = source.readInt();
            cus.mEnabled = source.readInt() == 0? false : true;
            cus.mTexted = source.readInt() == 0? false : true;
            cus.mText = source.readString();
            cus.mTextCenterX = source.readInt();
            cus.mTextCenterY = source.readInt();
            cus.mTextWidth = source.readInt();
            cus.mTextHeight = source.readInt();
            cus.mTextRotate = source.readInt();
            cus.mTextColor = source.readInt();
            cus.mRelImageWidth = source.readInt();
            cus.mRelImageHeight = source.readInt();
            cus.mScale = source.readFloat();
            cus.mTransX = source.readFloat();
            cus.mTransY = source.readFloat();
            return cus;
        }

        public PhotoSelectItemData[] newArray(int size) {
            return new PhotoSelectItemData[size];
        }
    };
}
