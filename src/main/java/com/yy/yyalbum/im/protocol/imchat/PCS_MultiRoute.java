package com.yy.yyalbum.im.protocol.imchat;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * All routing data packs into one int: bits 0-7 protocol, 8-15 number, 16-23 text type, 24-27
 * route number, 28-30 repair type, bit 31 black-check.
 */
public class PCS_MultiRoute  implements Marshallable{
	public int m_uFlags;
	
	public static final int ENUM_CHAT_PROTOCOL_TCP = 0;
	public static final int ENUM_CHAT_PROTOCOL_UDP = 1;
	public static final int ENUM_CHAT_PROTOCOL_MULUDP = 2;
	
	public void SetTextType( int enType)
	{
		m_uFlags &= ~0xFF0000;	//clear third byte
		m_uFlags |= (enType<<16) & 0x00FF0000; //set third byte
	}

    /**
	 * @param uNum:号码段
	 * */
	public void SetNumber(int uNum)
	{
		m_uFlags &= ~0xFF00;	//clear second byte
		m_uFlags |= (uNum<<8) & 0x0000FF00;	//set second byte
	}
	
	public void SetRepairFlag(int emType)
	{
		m_uFlags &= 0x8FFFFFFF;
		// The mask keeps only the low 3 bits of emType, so the repair field stays in bits 28-30
		// and bit 31 (black-check) is left untouched.
		m_uFlags |= (emType<<28) & 0x70000000;
	}
	
	public void SetBlackCheckFlag(boolean bFlag)
	{
		m_uFlags &= 0x7FFFFFFF;
		m_uFlags |= bFlag?0x80000000:0;
	}

	public void SetRouteNumber(int emFront)
	{
		m_uFlags &= 0xF0ffffff;
		m_uFlags |= (emFront<<24)&0x0F000000;
	}
	
	public int GetProtocol()
	{
        return (m_uFlags&0x000000FF);
	}

	public int GetRepairType()
	{
        // Reads bits 28-30; bit 31 is the black-check flag.
        return ((m_uFlags>>28)&0x7);
	}
	
	public boolean ShouldCheckBlack()
	{
		return (((m_uFlags>>31)&0x1)!=0);
	}
	
	public int GetNumber()
	{
        return ((m_uFlags>>8)&0xff);
	}
	
	public int GetRouteNumber()
	{
		return ((m_uFlags>>24)&0xf);
	}

    void SetProtocol(int enProto)
	{
		m_uFlags &= ~0x000000FF; //clear first byte;
		m_uFlags |= (0x000000FF&enProto);
		// Setting the protocol also copies its low 4 bits into the route-number field.
		SetRouteNumber(enProto);
	}
	
	public int GetTextType()
	{
        return (m_uFlags>>16)&0xff;
	}
	
	public static final int ENUM_CHAT_TEXT_IM = 0;      //点对点消息
	public static final int ENUM_CHAT_TEXT_GROUP = 1;	//群聊天
	public static final int ENUM_CHAT_TEXT_AUTO = 2;		//群聊天自动回复
	
	public static final int ENUM_CHAT_REPAIR_NONE = 0;
	public static final int ENUM_CHAT_REPAIR_PROTOCOL = 1;
	public static final int ENUM_CHAT_REPAIR_IMONLINE = 2;
	
	@Override
	public int size() {
		return 4;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(m_uFlags);
		return out;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try{
			m_uFlags = in.getInt();
		}catch (BufferUnderflowException e) {
			e.printStackTrace();
			throw new InvalidProtocolData(e);
		}
	}

}
