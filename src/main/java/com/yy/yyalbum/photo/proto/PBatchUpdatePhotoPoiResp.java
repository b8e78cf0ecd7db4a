/*
 * Response extending PRespBase with f0uid, f1seq_no and two String lists; typeOfListElem supplies
 * String as the element type for both, which reflection alone cannot recover.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PBatchUpdatePhotoPoiResp extends PRespBase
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
            // The strings must match the declared field names; a mismatch throws, gets printed,
            // and leads to null, the same result as for any other field.
            if(PBatchUpdatePhotoPoiResp.class.getField("f2succeed_photos").equals(f))
            	return String.class;
            if(PBatchUpdatePhotoPoiResp.class.getField("f3fail_photos").equals(f))
            	return String.class;
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
        return null;
	}
}
