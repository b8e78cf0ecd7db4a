/*
 * Request message that carries an app id, a sequence id and two byte arrays, the old and the new
 * password digests. The marshall and unmarshall methods must read and write the fields in the same
 * order: two ints, then the old digest, then the new one, with both arrays encoded by
 * IProtoHelper.
 */
package com.yy.sdk.user.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PUpdatePassword implements Marshallable {
	public static final int URI = 51997;

	public int appId;
	public int seqId;
	public byte[] oldPasswdMd5;
	public byte[] passwdMd5;

	@Override
	public int size() {
		// Two 4-byte ints make the constant 8. Each array adds whatever IProtoHelper says its
		// encoding takes, so the total matches what marshall writes.
		return IProtoHelper.calcMarshallSize(oldPasswdMd5) + 8
				+ IProtoHelper.calcMarshallSize(passwdMd5);
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(appId);
		out.putInt(seqId);
		IProtoHelper.marshall(out, oldPasswdMd5);
		IProtoHelper.marshall(out, passwdMd5);
		return out;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			appId = in.getInt();
			seqId = in.getInt();
			oldPasswdMd5 = IProtoHelper.unMarshallByteArray(in);
			passwdMd5 = IProtoHelper.unMarshallByteArray(in);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
