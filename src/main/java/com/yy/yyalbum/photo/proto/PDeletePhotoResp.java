/*
 * Response extending PRespBase carrying f0uid, f1photo_md5 and a long f2seq_no.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PDeletePhotoResp extends PRespBase
{
	public int f0uid;
	public String f1photo_md5;
	public long f2seq_no;	
}
