package com.yy.sdk.linkd.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * One stored offline message. Wire (decided here): i32 uid, i32 m_uSeqId, i32 m_uSendTime,
 * i32 m_uTextType, i32 m_uOUri, bytes16 text.
 * uid is the sender; m_uSendTime is in server seconds; m_uTextType groups records (0 = IM text,
 * text an ImTextChatX body; 4 = an app packet, text the bare body, no header, of uri m_uOUri).
 */
public class OfflineMsgRec implements Marshallable {
    public int uid;
    public int m_uSeqId;
    public int m_uSendTime;
    public int m_uTextType;
    public int m_uOUri;
    public byte[] text;

    public int size() {
        // 20 is the five ints before text; text adds its own 2-byte length prefix, so an 8-byte
        // body gives 20 + 2 + 8 = 30.
        return 20 + IProtoHelper.calcMarshallSize(text);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(uid);
        out.putInt(m_uSeqId);
        out.putInt(m_uSendTime);
        out.putInt(m_uTextType);
        out.putInt(m_uOUri);
        IProtoHelper.marshall(out, text);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // Field order here must match marshall exactly; a short body surfaces as
        // InvalidProtocolData instead of an unchecked exception.
        try {
            uid = in.getInt();
            m_uSeqId = in.getInt();
            m_uSendTime = in.getInt();
            m_uTextType = in.getInt();
            m_uOUri = in.getInt();
            text = IProtoHelper.unMarshallByteArray(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
