/*
 * Response extending PRespBase with f0uid, f1seq_no and two String lists; typeOfListElem names
 * String as the element type of both lists, since the runtime cannot see generic arguments.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PBatchUpdatePhotoPoiGroupResp extends PRespBase
{
	public int f0uid;
	public long f1seq_no;
	public List<String> f2succeed_photos;
	public List<String> f3fail_photos;
	
	@Override
	public Class<?> typeOfListElem(Field f)
	{
        try
		{
            // Matching is by exact field name; an unknown name throws, the trace is printed, and
            // the method falls through to null like any unlisted field.
            if(PBatchUpdatePhotoPoiGroupResp.class.getField("f2succeed_photos").equals(f))
            	return String.class;
            if(PBatchUpdatePhotoPoiGroupResp.class.getField("f3fail_photos").equals(f))
            	return String.class;
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
        return null;
	}
}
