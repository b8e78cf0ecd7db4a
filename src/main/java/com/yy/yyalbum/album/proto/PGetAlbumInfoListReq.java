/*
 * Request for the list of a user's albums of one album type.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PGetAlbumInfoListReq extends PReqBase{
    public int f0uid;
    public int f1album_type;
}
