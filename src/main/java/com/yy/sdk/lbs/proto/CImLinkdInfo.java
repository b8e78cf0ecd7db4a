/*
 * Describes one link-server entry of the kind carried in the registration and login replies: a raw
 * IP byte array, a group id and a list of 16-bit ports. size, marshall and unmarshall agree on the
 * wire order IP, group id, ports, which differs from the order the fields are declared in. size
 * counts 4 bytes for the group int plus the helper sizes of the two variable-length parts.
 */
package com.yy.sdk.lbs.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class CImLinkdInfo implements Marshallable {
    public int m_uGrpId;
    public byte[] m_strIp;
    /**
     * unmarshall hands this Vector to the helper to be filled, so the same instance is reused
     * rather than replaced.
     */
    public Vector<Short> m_vecPort = new Vector();

    public int size() {
        return (4 + IProtoHelper.calcMarshallSize(this.m_strIp)) + IProtoHelper.calcMarshallSize(this.m_vecPort);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        IProtoHelper.marshall(out, this.m_strIp);
        out.putInt(this.m_uGrpId);
        IProtoHelper.marshall(out, this.m_vecPort, Short.class);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // An underflow from reading past the end is rethrown below as InvalidProtocolData.
            this.m_strIp = IProtoHelper.unMarshallByteArray(in);
            this.m_uGrpId = in.getInt();
            IProtoHelper.unMarshall(in, this.m_vecPort, Short.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        // m_strIp is turned into text with the platform default charset.
        String info = "m_uGrpId:" + this.m_uGrpId + ", " + "m_strIp:" + new String(this.m_strIp) + ", " + "m_vecPort:[";
        int i = 0;
        while (i < this.m_vecPort.size()) {
            // ports are printed as unsigned 16-bit values
            info = info + (((Short) this.m_vecPort.get(i)).shortValue() & 65535);
            if (i < this.m_vecPort.size() - 1) {
                info = info + ":";
            }
            i++;
        }
        return info + "]";
    }
}
