/*
 * Request to remove photos, given as a list of strings, from an album identified by id and type.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

import java.util.List;

public class PRemovePhotoFromAlbumReq extends PReqBase{
    public int f0uid;
    public int f1album_type;
    public long f2album_id;
    public List<String> f3photos;
}
