package com.yy.sdk.lbs.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Vector;

public class IPInfo implements Marshallable, Serializable {
    private static final long serialVersionUID = 1;
    private int mIP = 0;
    private Vector<Short> mTcpPorts = new Vector();
    private Vector<Short> mUdpPorts = new Vector();

    public void setIP(int ip) {
        this.mIP = ip;
    }

    public void setTcpPorts(Vector<Short> ports) {
        // The given Vector is stored by reference, so later changes made by the caller show up
        // here and in marshall.
        this.mTcpPorts = ports;
    }

    public void setUdpPorts(Vector<Short> ports) {
        this.mUdpPorts = ports;
    }

    public int getIP() {
        return this.mIP;
    }

    public Vector<Short> getTcpPorts() {
        return this.mTcpPorts;
    }

    public Vector<Short> getUdpPorts() {
        return this.mUdpPorts;
    }

    // the lowest byte of the int is the first octet
    public static String getIpString(int iInt) {
        return ((iInt & 255) + ".") + ((iInt >>> 8) & 255) + "." + ((iInt >>> 16) & 255) + "." + ((iInt >>> 24) & 255);
    }

    public String toString() {
        String content = "";
        content = (content + getIpString(this.mIP)) + "|";
        content = content + "Tcp Ports ";
        Iterator it = this.mTcpPorts.iterator();
        while (it.hasNext()) {
            // Ports print through Short's own string form here, so a port above 32767 appears
            // negative.
            content = (content + (Short) it.next()) + " ";
        }
        content = content + "Udp Ports ";
        it = this.mUdpPorts.iterator();
        while (it.hasNext()) {
            content = (content + (Short) it.next()) + " ";
        }
        return content;
    }

    public int size() {
        return (4 + IProtoHelper.calcMarshallSize(this.mTcpPorts)) + IProtoHelper.calcMarshallSize(this.mUdpPorts);
    }

    public ByteBuffer marshall(ByteBuffer bb) {
        bb.putInt(this.mIP);
        // The buffer returned by the helper is chained, so the UDP list is written right after the
        // TCP list.
        return IProtoHelper.marshall(IProtoHelper.marshall(bb, this.mTcpPorts, Short.class), this.mUdpPorts, Short.class);
    }

    public void unmarshall(ByteBuffer bb) throws InvalidProtocolData {
        try {
            this.mIP = bb.getInt();
            // Both lists are passed to the helper to be filled in place, TCP before UDP, matching
            // marshall.
            IProtoHelper.unMarshall(bb, this.mTcpPorts, Short.class);
            IProtoHelper.unMarshall(bb, this.mUdpPorts, Short.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
