/*
 * Serializes a chat text record into a ByteBuffer and reads it back in the same order: font
 * effects, font name, color, height, message text and two trailing ints. Strings travel as a
 * 4-byte length followed by the bytes from String.getBytes. size() mirrors that layout, so a
 * caller can allocate the buffer before marshall.
 */
package com.yy.yyalbum.im.protocol.imchat;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ImTextChatX implements Marshallable{
	/**
	 * Five 4-byte ints: effects, color, height, sd and imid; the two string length prefixes are
	 * added separately in size().
	 */
	private static final int FixedLength = 4 + 4 + 4 + 4 + 4;
	public int effects;	        //动态聊天字体的效果
	public String fontName;	    //动态聊天字体的名字
	public int color;	        //动态聊天字体的颜色
	public int height;	        //动态聊天字体的高度
	public String m_strMsg;
	public int sd;
	public int imid;
	
	/**
	 * A null string is written as length 0 with no bytes, which unmarshallString reads back as
	 * null, so an empty string also comes back as null.
	 */
	private void marshallString(ByteBuffer out, String str){
		if (str != null){
			byte[] bytes = str.getBytes();
			out.putInt(bytes.length);
			out.put(bytes);
		}
		else{
			out.putInt(0);
		}
	}
	
	private String unmarshallString(ByteBuffer in) throws InvalidProtocolData{
		String s = null;
		int length = in.getInt();
		// A length of 0 or less gives null. A length above 262144, or beyond the remaining bytes,
		// rejects the input; for example, a length of 300000 throws before any array is allocated.
		if (length <= 0){
			s = null;
		}
		else if (length > 262144){
			throw new InvalidProtocolData(1);
		}
		else if (length > in.remaining()){
			throw new InvalidProtocolData(1);
		}
		else{
			byte[] bytes = new byte[length];
			in.get(bytes);
			s = new String(bytes);
		}
		return s;
	}

    @Override
    public int size() {
        int size = FixedLength;
        size += 4;
        if (fontName != null){
        	size += fontName.getBytes().length;
        }
        else{
        	size += 0;
        }
        size += 4;
        if (m_strMsg != null){
        	size += m_strMsg.getBytes().length;
        }
        else{
        	size += 0;
        }
        return size;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(effects);
        marshallString(out, fontName);
        out.putInt(color);
        out.putInt(height);
        marshallString(out, m_strMsg);
        out.putInt(sd);
        out.putInt(imid);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try{
        	effects = in.getInt();
        	fontName = unmarshallString(in);
        	color = in.getInt();
        	height = in.getInt();
        	m_strMsg = unmarshallString(in);
        	sd = in.getInt();
        	imid = in.getInt();
        }
        catch(BufferUnderflowException e){
            e.printStackTrace();
            throw new InvalidProtocolData(e);
        }
	}
	
}
