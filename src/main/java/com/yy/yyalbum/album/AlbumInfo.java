/*
 * Holds one album's metadata and member uids, compares two albums field by field, and carries an
 * album through an Android Parcel. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, and CREATOR routes unparcelling to that constructor.
 */
package com.yy.yyalbum.album;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumInfo implements Parcelable {
    /**
     * 相册ID
     */
    public long albumId;
    /**
     * 相册分类
     */
    public int albumType;
    /**
     * 相册的创建者
     */
    public int createrUid;
    /**
     * 相册创建时间
     */
    public long createTime;
    /**
     * 相册名称
     */
    public String name;
    /**
     * 相册描述
     */
    public String description;
    /**
     * 相册封面标识
     */
    public String cover;

    /**
     * 相册成员
     */
    public List<Integer> members = new ArrayList<>();

    /**
     * 宝宝相册属性 宝宝性别
     */
    public int sex;
    /**
     * 宝宝相册属性 宝宝生日
     */
    public long birthdate;

    public AlbumInfo() {}

    public AlbumInfo(long aId) {
        albumId = aId;
    }

    @Override
    public int hashCode() {
        // Only the upper 32 bits of albumId feed the hash, so ids that differ only in their low 32
        // bits collide; e.g. albumId 0x100000005 hashes to 1. Equal objects share albumId, so they
        // still share a hash.
        return (int) (albumId >> 32);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AlbumInfo)) {
            return false;
        }

        AlbumInfo rhs = (AlbumInfo) o;
        // Every scalar and string field must match; TextUtils.equals treats two null strings as
        // equal and null against non-null as different.
        boolean equals = (
                albumId == rhs.albumId &&
                        albumType == rhs.albumType &&
                        createrUid == rhs.createrUid &&
                        createTime == rhs.createTime &&
                        birthdate == rhs.birthdate &&
                        sex == rhs.sex &&
                        TextUtils.equals(name, rhs.name) &&
                        TextUtils.equals(description, rhs.description) &&
                        TextUtils.equals(cover, rhs.cover));

        // Members are compared as sets of the same size; two empty lists are equal
        equals = (equals && ((members.isEmpty() && rhs.members.isEmpty()) ||
                (!(!members.containsAll(rhs.members) || !rhs.members.containsAll(members) ||
                        members.size() != rhs.members.size()))));

        return equals;
    }

    /* implement Parcelable */
    public AlbumInfo(Parcel source) {
        // Reads fields in the same order writeToParcel writes them (albumId, albumType,
        // createrUid, createTime, birthdate, sex, name, description, cover, members), so adding or
        // reordering a field means changing both methods together.
        albumId = source.readLong();
        albumType = source.readInt();
        createrUid = source.readInt();
        createTime = source.readLong();
        birthdate = source.readLong();
        sex = source.readInt();
        name = source.readString();
        description = source.readString();
        cover = source.readString();
        // readList appends into the list the field initializer already created; members are
        // written as Integers, which need no class loader to read back.
        source.readList(members, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(albumId);
        dest.writeInt(albumType);
        dest.writeInt(createrUid);
        dest.writeLong(createTime);
        dest.writeLong(birthdate);
        dest.writeInt(sex);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(cover);
        dest.writeList(members);
    }

    public static final Creator<AlbumInfo> CREATOR
            = new Creator<AlbumInfo>() {
        public AlbumInfo createFromParcel(Parcel source) {
            return new AlbumInfo(source);
        }

        @Override
        public AlbumInfo[] newArray(int size) {
            return new AlbumInfo[size];
        }
    };
}
