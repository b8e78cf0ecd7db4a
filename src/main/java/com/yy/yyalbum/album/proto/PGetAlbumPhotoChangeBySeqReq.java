/*
 * Request for an album's photo changes after a sequence number, capped at f3limit entries.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PGetAlbumPhotoChangeBySeqReq extends PReqBase {
    public int f0uid;
    public long f1album_id;
    public long f2seq_no; //最大seq_no, 客户端上次同步过的最大seq_no
    public int f3limit;
}
