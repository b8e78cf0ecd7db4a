/*
 * Parcelable record for one filter choice: its preview drawable id, title string id, checked state
 * and filter index. It travels inside the fragment's argument bundle, so writeToParcel and
 * createFromParcel must handle the fields in the same order. The boolean is carried as an int.
 */
package com.yy.yyalbum.imagefilter;

import android.os.Parcel;
import android.os.Parcelable;

//滤镜效果的数据类
public class FilterSelectItemContent implements Parcelable {
    public int mImgResId;
    public int mFilterTitleId;
    public boolean mChecked;
    public int mFilterIndex;

    public FilterSelectItemContent() {
        // CREATOR starts from this and overwrites every field from the parcel.
        this.mImgResId = 0;
        this.mFilterTitleId = 0;
        this.mChecked = false;
        this.mFilterIndex = 0;
    }

    public FilterSelectItemContent(int imageId, int titleId, int filterIndex) {
        this.mImgResId = imageId;
        this.mFilterTitleId = titleId;
        this.mChecked = false;
        this.mFilterIndex = filterIndex;
    }

    public void setImageResId(int id) {
        this.mImgResId = id;
    }

    //获得图片id
    public int getImageResId() {
        return this.mImgResId;
    }

    public void setFilterTitleResId(int id) {
        this.mFilterTitleId = id;
    }

    public int getFilterTitleResId() {
        return this.mFilterTitleId;
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;
    }

    public boolean getChecked() {
        return this.mChecked;
    }

    public void setFilterIndex(int index) {
        this.mFilterIndex = index;
    }

    public int getFilterIndex() {
        return this.mFilterIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mImgResId);
        dest.writeInt(this.mFilterTitleId);
        // Written as 1 for true and 0 for false.
        dest.writeInt(this.mChecked ? 1 : 0);
        dest.writeInt(this.mFilterIndex);
    }

    public static final Parcelable.Creator<FilterSelectItemContent> CREATOR = new Creator<FilterSelectItemContent>() {
        @Override
        public FilterSelectItemContent createFromParcel(Parcel source) {
            // Reads in the same order as writeToParcel: image id, title id, checked, index. Moving
            // a field on either side would shift every value after it.
            FilterSelectItemContent data = new FilterSelectItemContent();
            data.mImgResId = source.readInt();
            data.mFilterTitleId = source.readInt();
            // Only 1 reads as true; any other int gives false.
            data.mChecked = (source.readInt() == 1) ? true : false;
            data.mFilterIndex = source.readInt();
            return data;
        }

        @Override
        public FilterSelectItemContent[] newArray(int size) {
            return new FilterSelectItemContent[size];
        }
    };
}
