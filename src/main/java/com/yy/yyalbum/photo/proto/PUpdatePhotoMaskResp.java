/*
 * Response extending PRespBase with f0uid, f1photo_md5, an int f2mask and a long f3seq_no.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PUpdatePhotoMaskResp extends PRespBase
{
	public int f0uid;
	public String f1photo_md5;
	public int f2mask;
	public long f3seq_no;
}
