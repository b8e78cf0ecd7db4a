/*
 * Response extending PRespBase with f0uid, f1photo_md5, a String f2poi_group and a long f3seq_no.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PUpdatePhotoPoiGroupResp extends PRespBase
{
	public int f0uid;
	public String f1photo_md5;
	public String f2poi_group;
	public long f3seq_no;
}
