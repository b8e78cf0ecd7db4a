/*
 * Decodes the reply to a missed-message request: four 4-byte ints (to, from, seq, total), followed
 * by a list of PChatMessage entries read by IProtoHelper. It is receive-only; marshall throws
 * UnsupportedOperationException.
 */
package com.yy.yyalbum.im.protocol.imchat;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PCS_GetMissedChatMessageRes implements Marshallable{
	public static final int URI = 0x1920;
	public int toUid;
	public int fromUid;
	public int seq;
	public int total;
	/**
	 * Created with the object, so unmarshall always hands IProtoHelper a non-null list.
	 */
	public List<PChatMessage> messages = new ArrayList<PChatMessage>();
	@Override
	public int size() {
		return 16 + IProtoHelper.calcMarshallSize(messages);
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try{
			toUid = in.getInt();
			fromUid = in.getInt();
			seq = in.getInt();
			total = in.getInt();
			IProtoHelper.unMarshall(in, messages, PChatMessage.class);
		}catch (BufferUnderflowException e) {
			VLDebug.logW("unmarshal PCS_GetMissedChatMessageRes buffer underflow", e);
			throw new InvalidProtocolData(e);
		}
	}

}
