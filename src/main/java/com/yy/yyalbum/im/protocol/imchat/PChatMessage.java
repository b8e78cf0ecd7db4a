/*
 * One entry of a missed-message list, decoded as a 4-byte sequence id, the text bytes read by
 * IProtoHelper, and a 4-byte send time. size() adds those 8 fixed bytes to the text size, and
 * encoding is not supported.
 */
package com.yy.yyalbum.im.protocol.imchat;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PChatMessage  implements Marshallable{
	public int seqId;
	public byte[] text;
	public int sendTime;
	@Override
	public int size() {
		return IProtoHelper.calcMarshallSize(text) + 8;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try{
			seqId = in.getInt();
			text = IProtoHelper.unMarshallByteArray(in);
			sendTime = in.getInt();
		}catch (BufferUnderflowException e) {
			VLDebug.logW("unmarshal PChatMessage buffer underflow", e);
			throw new InvalidProtocolData(e);
		}
	}

}
