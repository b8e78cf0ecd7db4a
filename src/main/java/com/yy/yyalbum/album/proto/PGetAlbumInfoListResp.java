/*
 * Reply carrying a user's albums of one type as a list of album info.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PAlbumInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PGetAlbumInfoListResp extends PRespBase{
    public int f0uid;
    public int f1album_type;
    public List<PAlbumInfo> f2album_list;

    /**
     * Supplies PAlbumInfo as the element type of f2album_list, matched by reflective field lookup.
     * Any other field, or a failed lookup, yields null.
     */
    @Override
    public Class<?> typeOfListElem(Field field) {
        try {
            if(PGetAlbumInfoListResp.class.getField("f2album_list").equals(field)){
                return PAlbumInfo.class;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }
}
