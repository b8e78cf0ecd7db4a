/*
 * Carries a user-info reply of three ints and a map from integer keys to AppUserInfoMap values.
 * marshall and unmarshall share the order myUid, appId, seqId, then the map. This differs from the
 * order the fields are declared in, so a change to one method must be matched in the other.
 */
package com.yy.yyalbum.im.protocol.official;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class PCS_AppGetUserInfoRes  implements Marshallable
{

    public int seqId;
    public int myUid;
    public int appId;
    
    /**
     * Allocated in the constructor and filled in place by unmarshall through IProtoHelper.
     */
    public HashMap<Integer, AppUserInfoMap> userInfos;

    public static final int URI = 518941;
    
    
    public PCS_AppGetUserInfoRes()
    {
        userInfos = new HashMap<Integer, AppUserInfoMap>();
    }
    
    @Override
    public int size()
    {
        // The three 4-byte ints total 12 bytes, and IProtoHelper supplies the map's size.
        return 3*4 //seqId,myUid,appId
                + IProtoHelper.calcMarshallSize(userInfos); //userInfos;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out)
    {
        out.putInt(myUid);
        out.putInt(appId);
        out.putInt(seqId);
        IProtoHelper.marshall(out, userInfos, AppUserInfoMap.class);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData
    {
        try
        {
            myUid = in.getInt();
            appId = in.getInt();
            seqId = in.getInt();
            IProtoHelper.unMarshall(in, userInfos, Integer.class, AppUserInfoMap.class);
        }
        catch (BufferUnderflowException ex)
        {
            throw new InvalidProtocolData(ex);
        }
    }

    @Override
    public String toString() {
        // Prints each map value through AppUserInfoMap.toString, since HashMap.toString formats
        // every entry.
        return "PCS_AppGetUserInfoRes myUid:" + myUid + ",size:" + userInfos.size() + ",infos:" + userInfos;
    }

}
