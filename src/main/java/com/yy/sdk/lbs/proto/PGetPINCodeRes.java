/*
 * Decodes the server's reply to a PIN code request; encoding is unsupported. The result code,
 * phone number and PIN are always read. uFlag is read only if bytes remain, and the invite code
 * and its consume count only when uFlag is 1.
 */
package com.yy.sdk.lbs.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PGetPINCodeRes implements Marshallable {
    public static final int URI = 256257;
    public short codeConsumCount;
    public String inviteCode;
    public int pinCode;
    public int resCode;
    public long telNo;
    public short uFlag;

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.resCode = in.getInt();
            this.telNo = in.getLong();
            this.pinCode = in.getInt();
            // A reply that ends after pinCode is accepted, and uFlag keeps its default of 0 on a
            // fresh object. A single leftover byte makes getShort underflow.
            if (in.remaining() > 0) {
                this.uFlag = in.getShort();
                VLDebug.logI("LbsGetPinCodeFromInvitation, unmarshall uFlag=" + this.uFlag);
                if (this.uFlag == (short) 1) {
                    this.inviteCode = IProtoHelper.unMarshallShortString(in);
                    this.codeConsumCount = in.getShort();
                }
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            // The underflow becomes the checked InvalidProtocolData that callers already handle.
            throw new InvalidProtocolData(e);
        }
    }
}
