/*
 * Response extending PRespBase with f0uid, f1seq_no, f2limit and a PPhotoInfo list; typeOfListElem
 * reports PPhotoInfo for f3photo_list and null for every other field or when the name lookup
 * fails.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PPhotoInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PGetPhotoChangeBySeqResp extends PRespBase
{
	public int f0uid;
	public long f1seq_no;
	public int f2limit;
	public List<PPhotoInfo> f3photo_list;	
	
	@Override
	public Class<?> typeOfListElem(Field f)
	{
        try
		{
            if(PGetPhotoChangeBySeqResp.class.getField("f3photo_list").equals(f))
            	return PPhotoInfo.class;
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
        return null;
	}
}
