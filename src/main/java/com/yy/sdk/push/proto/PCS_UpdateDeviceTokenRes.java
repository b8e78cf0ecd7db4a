/*
 * Response to a device token update, read as a 4-byte uid and a one-byte operation result. It is
 * only received, so marshall is unsupported.
 */
package com.yy.sdk.push.proto;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

/**
 * 更新设备token响应
 * 
 */
public class PCS_UpdateDeviceTokenRes implements Marshallable {
	public static final int URI = 0x00020E1D;

	public int uid;
	public byte opRes;

	@Override
	public int size() {
		// The uid int plus the opRes byte.
		return 4 + 1;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer bb) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unmarshall(ByteBuffer bb) throws InvalidProtocolData {
		uid = bb.getInt();
		opRes = bb.get();
	}

}
