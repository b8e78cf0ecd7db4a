/*
 * Reply with one offset/limit page of an album's photo entries.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PAlbumPhoto;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PGetAlbumPhotosResp extends PRespBase{
    public int f0uid;
    public long f1album_id;
    public int f2offset;
    public int f3limit;
    public List<PAlbumPhoto> f4photos;

    /**
     * Names PAlbumPhoto as the element type of f4photos, found by reflection. Other fields or a
     * failed lookup give null.
     */
    @Override
    public Class<?> typeOfListElem(Field field) {
        try {
            if(PGetAlbumPhotosResp.class.getField("f4photos").equals(field)){
                return PAlbumPhoto.class;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }
}
