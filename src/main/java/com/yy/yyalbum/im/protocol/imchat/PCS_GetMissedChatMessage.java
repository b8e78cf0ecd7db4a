/*
 * Request for chat messages missed between two users: five ints and a 2-byte maximum count, 22
 * bytes, written in field order. It is send-only, so unmarshall throws
 * UnsupportedOperationException.
 */
package com.yy.yyalbum.im.protocol.imchat;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PCS_GetMissedChatMessage implements Marshallable{
	public static final int URI = 0x1820;

	public int appId;
	public int toUid;
	public int fromUid;
	public int seq;
	public int startSeq;
	/**
	 * Written as a 2-byte short, unlike the other fields.
	 */
	public short maxCount;
	
	@Override
	public int size() {
		return 4 + 4 + 4 + 4 + 4 + 2;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(appId);
		out.putInt(toUid);
		out.putInt(fromUid);
		out.putInt(seq);
		out.putInt(startSeq);
		out.putShort(maxCount);
		return out;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		throw new UnsupportedOperationException();
	}

}
