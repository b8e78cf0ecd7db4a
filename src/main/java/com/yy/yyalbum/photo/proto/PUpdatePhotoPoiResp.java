/*
 * Response extending PRespBase with f0uid, f1photo_md5, a PPoiInfo in f2poi_info and a long
 * f3seq_no.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PPoiInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

public class PUpdatePhotoPoiResp extends PRespBase
{
	public int f0uid;
	public String f1photo_md5;
	public PPoiInfo f2poi_info;
	public long f3seq_no;
}
