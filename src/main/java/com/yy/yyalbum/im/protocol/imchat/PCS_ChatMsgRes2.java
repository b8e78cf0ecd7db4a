/*
 * Holds the uid and sequence id of a chat-message reply as two 4-byte ints, 8 bytes in all,
 * written and read in that order.
 */
package com.yy.yyalbum.im.protocol.imchat;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_ChatMsgRes2 implements Marshallable{

	public int uid;
	public int m_uSeqId;
	@Override
	public int size() {
		return 8;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(uid);
        out.putInt(m_uSeqId);
		return out;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		// Fewer than 8 readable bytes surface as InvalidProtocolData rather than
		// BufferUnderflowException.
		try {
			this.uid = in.getInt();
			this.m_uSeqId = in.getInt();
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
			throw new InvalidProtocolData(e);
		}
	}

}
