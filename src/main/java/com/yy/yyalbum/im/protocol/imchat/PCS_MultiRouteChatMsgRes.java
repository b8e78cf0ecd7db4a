/*
 * Reply to a multi-route chat message: routing flags, then the uid and sequence id from
 * PCS_ChatMsgRes2, then the text bytes, appId and a one-byte sendAck. sendAck packs a version into
 * its top two bits, set by set1On1ChatMsgResVersion, above six low bits. Decoding accepts a
 * message that ends right after the text.
 */
package com.yy.yyalbum.im.protocol.imchat;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_MultiRouteChatMsgRes extends PCS_ChatMsgRes2 implements Marshallable {
	public static final int URI = 0xe20;
	
	public static final byte CHAT_MSG_RES_VERSION_0 = 0x00;
	public static final byte CHAT_MSG_RES_VERSION_1 = 0x01;

	public static final byte SEND_ACK_SUCCESS = 0x00;
	public static final byte SEND_ACK_NOT_FRIEND = 0x01;
	public static final byte SEND_ACK_BLACKLIST = 0x02;
	
	
	public PCS_MultiRoute mMultiRoute;
	public byte[] text;
	public int appId;
	public byte sendAck;

	public PCS_MultiRouteChatMsgRes(){
		mMultiRoute = new PCS_MultiRoute();
		mMultiRoute.SetRouteNumber(PCS_MultiRoute.ENUM_CHAT_PROTOCOL_TCP);
		mMultiRoute.SetTextType(PCS_MultiRoute.ENUM_CHAT_TEXT_IM);
		mMultiRoute.SetBlackCheckFlag(true);
	}
	
	public void set1On1ChatMsgResVersion(byte val) {
		// Keeps the low six bits and puts val above them. For example, val 1 with sendAck 0x02
		// gives 0x42, and only val's low two bits survive the byte cast.
		sendAck = (byte) ((val << 6) | (sendAck & 0x3F));
	}
	
	@Override
	public int size() {
		// The 5 covers the 4-byte appId and the 1-byte sendAck.
		return super.size() + mMultiRoute.size() + IProtoHelper.calcMarshallSize(text) + 5;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
        mMultiRoute.marshall(out);
		super.marshall(out);
		IProtoHelper.marshall(out, text);
		out.putInt(appId);
		out.put(sendAck);
		return out;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
	        mMultiRoute.unmarshall(in);
            super.unmarshall(in);
            text = IProtoHelper.unMarshallByteArray(in);
	        if (in.remaining() >= 4) {
				this.appId = in.getInt();
			}
	        if (in.remaining() >= 1) {
	        	this.sendAck = in.get();
	        }
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		} catch (InvalidProtocolData e) {
			throw e;
		}
		
	}
}
