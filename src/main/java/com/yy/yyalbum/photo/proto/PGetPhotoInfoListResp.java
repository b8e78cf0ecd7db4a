/*
 * Response extending PRespBase with f0uid and a PPhotoInfo list; typeOfListElem names PPhotoInfo
 * as that list's element type and returns null for anything else.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PPhotoInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PGetPhotoInfoListResp extends PRespBase
{
	public int f0uid;
	public List<PPhotoInfo> f1photo_list;
	
	@Override
	public Class<?> typeOfListElem(Field f)
	{
        try
		{
            if(PGetPhotoInfoListResp.class.getField("f1photo_list").equals(f))
            	return PPhotoInfo.class;
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
        return null;
	}
}
