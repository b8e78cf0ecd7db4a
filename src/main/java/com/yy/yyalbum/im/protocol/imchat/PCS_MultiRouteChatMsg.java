/*
 * Extends the chat message with routing flags in front and with appId, language and previous-seq
 * fields after it. marshall writes the PCS_MultiRoute flags, then the PCS_ChatMsg2 body, then the
 * trailing fields; unmarshall reads them back in the same order.
 */
package com.yy.yyalbum.im.protocol.imchat;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_MultiRouteChatMsg extends PCS_ChatMsg2 implements Marshallable{
	
	public static final int URI = 0xd20;
	
	public PCS_MultiRoute mMultiRoute;
	public int appId;
	public int prevSeq = -1;	//前一条消息的seq

	public short lang;

	/**
	 * Leaves the flags at 0x80000000: route number and text type are both set to 0, and only the
	 * black-check bit is raised.
	 */
	public PCS_MultiRouteChatMsg(){
		mMultiRoute = new PCS_MultiRoute();
		mMultiRoute.SetRouteNumber(PCS_MultiRoute.ENUM_CHAT_PROTOCOL_TCP);
		mMultiRoute.SetTextType(PCS_MultiRoute.ENUM_CHAT_TEXT_IM);
		mMultiRoute.SetBlackCheckFlag(true);
	}
	@Override
	public int size() {
		return super.size() + mMultiRoute.size() + 4 + 2 + 4;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
        mMultiRoute.marshall(out);
		super.marshall(out);
		out.putInt(appId);
		out.putShort(lang);
		out.putInt(prevSeq);
		return out;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mMultiRoute.unmarshall(in);
            super.unmarshall(in);
            // The trailing fields are optional on input, and each is read only if enough bytes
            // remain. A shorter message leaves appId and lang unchanged and sets prevSeq to 0
            // instead of its -1 default.
            if(in.remaining() >= 4)
            {
                this.appId = in.getInt();
            }
			if (in.remaining() >= 2) {
				lang = in.getShort();
			}
			if (in.remaining() >= 4) {
				prevSeq = in.getInt();
			} else {
				prevSeq = 0;
			}
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
			throw new InvalidProtocolData(e);
		} catch (InvalidProtocolData e) {
			throw e;
		}
		
	}
}
