/*
 * Outgoing request carrying a uid and an app id, written as 4-byte ints in that order. It is only
 * sent, so unmarshall is unsupported.
 */
package com.yy.sdk.push.proto;

import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

/**
 * 移除设备token
 * 
 */
public class PCS_RemoveDeviceToken implements Marshallable {
	public static final int URI = 0x00021C1D;
	/**
	 * Two ints: uid and appId.
	 */
	private static final int SIZE = 4 + 4;

	public int uid;
	public int appId;

	@Override
	public int size() {
		return SIZE;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer bb) {
		bb.putInt(uid);
		bb.putInt(appId);
		return bb;
	}

	@Override
	public void unmarshall(ByteBuffer bb) {
		throw new UnsupportedOperationException();
	}

}
