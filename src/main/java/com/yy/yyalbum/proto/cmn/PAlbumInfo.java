/*
 * Holds one album record and converts it to AlbumInfo; f8members is its only List field, so
 * typeOfListElem resolves just that one.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.proto.TypeProvider;

import java.lang.reflect.Field;
import java.util.List;

public class PAlbumInfo implements TypeProvider {
    public long f0album_id;
    public int f1album_type;
    public int f2creater_uid;
    public long f3create_time;
    public long f4birthdate;
    public int f5sex;
    public String f6name;
    public String f7cover_md5;
    public List<Integer> f8members;
    public int f9photo_count;
    public long fats1;
    public long fbts2;
    public String fcreserved;

    /**
     * Copies id, type, creator, time, birthdate, sex, name and cover; f9photo_count, fats1, fbts2
     * and fcreserved are not carried over.
     */
    public AlbumInfo toAlbumInfo() {
        AlbumInfo ret = new AlbumInfo();
        ret.albumId = f0album_id;
        ret.albumType = f1album_type;
        ret.createrUid = f2creater_uid;
        ret.createTime = f3create_time;
        ret.birthdate = f4birthdate;
        ret.sex = f5sex;
        ret.name = f6name;
        ret.cover = f7cover_md5;
        // Appends into the AlbumInfo's own list rather than sharing f8members, which must be
        // non-null because addAll throws on null.
        ret.members.addAll(f8members);
        return ret;
    }


    @Override
    public Class<?> typeOfListElem(Field field) {
        try {
            // Matches the reflected f8members Field, since erasure hides a List's element type at
            // runtime; a lookup exception is printed and gives null.
            if (PAlbumInfo.class.getField("f8members").equals(field)) {
                return Integer.class;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Class<?> typeOfMapKey(Field field) {
        return null;
    }

    @Override
    public Class<?> typeofMapVal(Field field) {
        return null;
    }
}
