/*
 * Reply to the password update, made of three ints in this order: a result code, the app id and
 * the sequence id, which let the reply be matched to its request.
 */
package com.yy.sdk.user.proto;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PUpdatePasswordRes implements Marshallable {
	public static final int URI = 52253;

	public int resCode;
	public int appId;
	public int seqId;

	@Override
	public int size() {
		// Three 4-byte ints give 12 bytes, with no variable-length fields.
		return 12;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(resCode);
		out.putInt(appId);
		out.putInt(seqId);
		return out;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			resCode = in.getInt();
			appId = in.getInt();
			seqId = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
