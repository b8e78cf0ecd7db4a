/*
 * Holds a version number and a string-to-string map, and carries it two ways: as a Marshallable in
 * network byte buffers through IProtoHelper, and as a Parcelable between Android components. Both
 * encodings put the version first and the map after it, and each reader mirrors its writer's
 * order. The Parcel constructor pairs with writeToParcel, and unmarshall pairs with marshall.
 * CREATOR sends parcel reads to the Parcel constructor, and PCS_AppGetUserInfoRes keeps instances
 * of this class as its map values.
 */
package com.yy.yyalbum.im.protocol.official;

import android.os.Parcel;
import android.os.Parcelable;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AppUserInfoMap implements Parcelable, Marshallable
{

    public int version;
    /**
     * Created empty by the no-argument constructor, which the Parcel constructor also calls, so
     * both reads put entries into an existing map.
     */
    public HashMap<String, String> infos;
    
    
    public AppUserInfoMap()
    {
        infos = new HashMap<String, String>();
    }
    
    public AppUserInfoMap(Parcel p)
    {
        this();
        version = p.readInt();
        // The entry count written by writeToParcel, where zero yields an empty map; keys and
        // values then alternate, key first, matching the writer's loop.
        int size = p.readInt();
        for (int index = 0; index < size; index++)
        {
            String key = p.readString();
            String value = p.readString();
            infos.put(key, value);
        }
    }
    
    @Override
    public int size()
    {
        // Counts the bytes marshall writes: 4 for the int version plus whatever IProtoHelper
        // reports for the map.
        return 4 + IProtoHelper.calcMarshallSize(infos);
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out)
    {
        out.putInt(version);
        IProtoHelper.marshall(out, infos, String.class);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData
    {
        try
        {
            version = in.getInt();
            // A buffer that ends mid-field raises BufferUnderflowException, which is rewrapped
            // below as InvalidProtocolData so callers see one failure type.
            IProtoHelper.unMarshall(in, infos, String.class, String.class);
        }
        catch (BufferUnderflowException e)
        {
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[version:" + version + ",infos:[");
        Set<Map.Entry<String, String>> entrySet = infos.entrySet();
        for (Iterator<Map.Entry<String, String>> itr = entrySet.iterator(); itr.hasNext();)
        {
            Map.Entry<String, String> next = itr.next();
            sb.append(next.getKey()).append(":").append(next.getValue()).append(", ");
        }
        sb.append("]]");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(version);

        out.writeInt(infos.size());
        Set<Map.Entry<String, String>> entrySet = infos.entrySet();
        for (Iterator<Map.Entry<String, String>> itr = entrySet.iterator(); itr.hasNext();)
        {
            Map.Entry<String, String> next = itr.next();
            out.writeString(next.getKey());
            out.writeString(next.getValue());
        }
    }
    
    public static final Parcelable.Creator<AppUserInfoMap> CREATOR = new Parcelable.Creator<AppUserInfoMap>() {
        public AppUserInfoMap[] newArray(int size)
        {
            return new AppUserInfoMap[size];
        }
        public AppUserInfoMap createFromParcel(Parcel source)
        {
            return new AppUserInfoMap(source);
        }
    };

}
