/*
 * Response extending PRespBase with f0uid, f1seq_no and two String lists; typeOfListElem reports
 * String for either list field, because generic element types are erased at runtime.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PBatchUpdatePhotoMaskResp extends PRespBase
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
            // Fields are looked up by exact name, so a renamed field makes getField throw, the
            // trace is printed and null is returned, as for any other field.
            if(PBatchUpdatePhotoMaskResp.class.getField("f2succeed_photos").equals(f))
            	return String.class;
            if(PBatchUpdatePhotoMaskResp.class.getField("f3fail_photos").equals(f))
            	return String.class;
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
        return null;
	}
}
