/*
 * Request that sends a device push token and its token type to the server. It is serialized as
 * uid, token length, token bytes, token type and app id.
 */
package com.yy.sdk.push.proto;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

/**
 * 更新设备token
 * 
 */
public class PCS_UpdateDeviceTokenReq implements Marshallable {
	/**
	 * iOS
	 */
	public static short TOKEN_TYPE_IOS = 0;
	/**
	 * Android GCM
	 */
	public static short TOKEN_TYPE_GCM = 1;

	/**
	 * Android MiPush
	 */
	public static short TOKEN_TYPE_MIPUSH = 2;


	public int uid;
	public byte[] token;
	public short tokenType;
	public int appId;

	@Override
	public int size() {
		// Fixed part: the uid, the length prefix, the tokenType short and the appId. For example,
		// a 16-byte token gives 14 + 16 = 30 bytes.
		int nSize = 4 + 4 + 2 + 4;
		if (token != null) {
			nSize += token.length;
		}
		return nSize;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer bb) {
		bb.putInt(uid);
		bb.putInt(token.length);
		bb.put(token);
		bb.putShort(tokenType);
		bb.putInt(appId);
		return bb;
	}

	@Override
	public void unmarshall(ByteBuffer bb) throws InvalidProtocolData {
		uid = bb.getInt();
		int nTokenLength = bb.getInt();
		token = new byte[nTokenLength];
		bb.get(token);
		tokenType = bb.getShort();
		// appId is read only when bytes remain, so a message that ends after tokenType still
		// parses and appId keeps its old value.
		if (bb.hasRemaining()) {
			appId = bb.getInt();
		}
	}

}
