/*
 * Reply to adding photos to an album. It echoes the user, album type, album id and photo list,
 * plus a sequence number.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PPhotoData;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PAddPhotoToAlbumResp extends PRespBase{
    public int f0uid;
    public int f1album_type;
    public long f2album_id;
    public List<PPhotoData> f3photos;
    public long f4seq_no;

    /**
     * Java erases the list's generic type, so this names PPhotoData for f3photos. The field is
     * found by name; a rename makes getField throw, which is logged, and null is returned.
     */
    @Override
    public Class<?> typeOfListElem(Field field) {
        try {
            if(PAddPhotoToAlbumResp.class.getField("f3photos").equals(field)){
                return PPhotoData.class;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }
}
