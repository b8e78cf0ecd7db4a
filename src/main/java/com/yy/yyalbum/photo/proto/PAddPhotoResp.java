/*
 * Response payload extending PRespBase that carries f0uid and a PPhotoInfo.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PPhotoInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

public class PAddPhotoResp extends PRespBase
{
	public int f0uid;
	public PPhotoInfo f1photo_info;
}
