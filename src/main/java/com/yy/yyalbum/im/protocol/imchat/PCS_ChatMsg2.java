/*
 * Encodes a one-to-one chat message in this order: sender uid, sequence id, send time, the text
 * bytes, a status, a sender-buddy flag and a client guid. IProtoHelper writes the text between the
 * time and the status. unmarshall reads the same order and wraps a buffer underflow in
 * InvalidProtocolData.
 */
package com.yy.yyalbum.im.protocol.imchat;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_ChatMsg2 implements Marshallable {
	/**
	 * 26 bytes of fixed-width fields; the buddy flag takes 2 bytes on the wire although it is a
	 * boolean here.
	 */
	private static final int FixLength = 4/*uid*/ + 4/*m_uSeqId*/ + 4/*m_uSendTime*/ + 4/*m_status*/ + 2/*m_bSenderBuddy*/ + 8/*m_uClientGuid*/;

	public int uid;
	public int m_uSeqId;
    public byte[] text;
	public int m_uSendTime;
	public int m_status;
    public boolean m_bSenderBuddy;
	public long m_uClientGuid;
	
	@Override
	public int size() {
		return FixLength + IProtoHelper.calcMarshallSize(text);
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(uid);
        out.putInt(m_uSeqId);
		out.putInt(m_uSendTime);
        IProtoHelper.marshall(out, text);
		out.putInt(m_status);
        if(m_bSenderBuddy)
        {
            out.putShort((short)1);
        }else
        {
            out.putShort((short)0);
        }
		out.putLong(m_uClientGuid);
		return out;
    }
	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			this.uid = in.getInt();
			this.m_uSeqId = in.getInt();
			this.m_uSendTime = in.getInt();
            this.text = IProtoHelper.unMarshallByteArray(in);
            this.m_status = in.getInt();
            // Any nonzero short counts as true, while marshall only ever writes 1 or 0.
            short nTempShort = in.getShort();
            if(nTempShort!=0)
            {
                this.m_bSenderBuddy = true;
            }else
            {
                this.m_bSenderBuddy=false;
            }

			this.m_uClientGuid = in.getLong();
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
			throw new InvalidProtocolData(e);
		} catch (InvalidProtocolData e) {
			throw e;
		}
	}
}
