/*
 * Defines platform, network and client-type codes and packs them into a client version word. The
 * low 12 bits hold the client type and a 0x200 flag, bits 12-15 hold the OS type, and bits 16-31
 * hold the protocol version. getNetType and getProtoVer read those fields back.
 */
package com.yy.sdk.proto;

public class VerUtil {

    public static final int ENUM_MOBILE_UNKNOW = 0;
    public static final int ENUM_MOBILE_IPHONE = 1;
    public static final int ENUM_MOBILE_ANDORID = 2;
    public static final int ENUM_MOBILE_S60 = 3;
    public static final int ENUM_MOBILE_WINPHONE = 4;

    public static final int ENUM_MOBILE_NET_UNKNOW = 0;
    public static final int ENUM_MOBILE_NET_WIFI = 1;
    public static final int ENUM_MOBILE_NET_3G = 2;
    public static final int ENUM_MOBILE_NET_2G = 3;

    public static final int ENUM_CLIENT_PC = 0;
    public static final int ENUM_CLIENT_MOBILE = 1;
    public static final int ENUM_CLIENT_WEBYY = 2;

    private static int CLIENT_PROTOCOL_VER = 5;
	
    public static int PROTO_1BYTE_COMPACTHEADER = 1;    //Header 首部协议一字节压缩
    public static int PROTO_AUDIO_P2P = 2;
    public static int PROTO_AUDIO_RS = 3;				//音频存储。
    public static int PROTO_VIDEO_P2P_MODIFY = 4;		//点对点消息接口调整
    public static int PROTO_NEW_GROUPCHAT = 5;

    /**
     * Keeps 1, swaps 2 and 3, and maps everything else to 0, so 2 yields ENUM_MOBILE_NET_2G and 3
     * yields ENUM_MOBILE_NET_3G.
     */
    public static int utilNetTypeToClientNetType(int type) {
        switch (type) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    public static int composeClientVer(int clientOSType) {
        int uiVersion = 0;
        // mobile client type and protocol feature flags
        uiVersion = uiVersion 
        		| ENUM_CLIENT_MOBILE
        		| 0x200;
        
        // Only the low four bits of clientOSType survive the mask. For type 2 the word is 0x201 |
        // 0x2000 | 0x50000 = 0x52201, from which getNetType gives 2 and getProtoVer gives 5.
        uiVersion = uiVersion | ((clientOSType << 12) & 0xF000);
        uiVersion = uiVersion | ((CLIENT_PROTOCOL_VER << 16) & 0xFFFF0000); // 客户端协议大版本号
        return uiVersion;
    }

    public static int getNetType(int co_ver) {
        return (co_ver >> 12) & 0xF;
    }

    public static int getProtoVer(int co_ver) {
        return (co_ver >> 16) & 0xFFFF;
    }

}
