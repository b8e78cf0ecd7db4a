/*
 * Reply message carrying a list of uids.
 */
package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The uids of the official accounts.
 */
public class PGetOfficialResp extends PRespBase {
    public int f0uid;
    public List<Integer> f1official_uids;

    /**
     * Names Integer as the element class of f1official_uids, which the generic type does not carry
     * at run time; null for other fields.
     */
    @Override
    public Class<?> typeOfListElem(Field field) {
        try {
            if (PGetOfficialResp.class.getField("f1official_uids").equals(field))
                return Integer.class;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }
}
