/*
 * Decodes the acknowledgement of a multi-route chat message: appId, from, to, the original seq and
 * a new seq as ints, then a one-byte send result and the previous seq. It is receive-only;
 * marshall throws UnsupportedOperationException.
 */
package com.yy.yyalbum.im.protocol.imchat;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_MultiRouteChatMsgAck implements Marshallable {
	public static final int URI = 0x1720;
	
	public static final byte SEND_ACK_SUCCESS = 0x00;
	public static final byte SEND_ACK_NOT_FRIEND = 0x01;
	public static final byte SEND_ACK_BLACKLIST = 0x02;

	public int appId;
	public int from;
	public int to;
	public int seq;
	public int newSeq;
	public byte sendAck;
	public int prevSeq;

	private static final int SIZE = 3 * 4 + 1 + 4 + 4;

	@Override
	public int size() {
		return SIZE;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try{
			appId = in.getInt();
			from = in.getInt();
			to = in.getInt();
			seq = in.getInt();
			newSeq = in.getInt();
			sendAck = in.get();
			prevSeq = in.getInt();
		}catch (BufferUnderflowException e) {
			VLDebug.logW("unmarshal PCS_MultiRouteChatMsgAck buffer underflow", e);
			throw new InvalidProtocolData(e);
		}
	}

}
