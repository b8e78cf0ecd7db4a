/*
 * Builds and parses the binary packets of the protocol layer. Regular packets start with a 10-byte
 * little-endian header of 32-bit total length, 32-bit URI and 16-bit result code, written by
 * protoToByteBuffer and read by peekUri, peekLength and skipHeaderAndGetRes. Packets whose 16-bit
 * field at offset 2 equals PROTOBUF_PROTOCOL_IDENTIFIER use a 4-byte header with a 16-bit length
 * instead. The marshall, unMarshall and calcMarshallSize overloads form matching sets for bodies:
 * byte arrays and strings carry a 16-bit length prefix, collections and maps a 32-bit count, and
 * calcMarshallSize gives the byte count marshall will write.
 */
package com.yy.sdk.proto;

import android.annotation.SuppressLint;

import com.yy.yyalbum.vl.VLDebug;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Map;

public class IProtoHelper {

    public static final int LINKD_SVID = 4;
    /**
     * Length of the protobuf-style header: a 16-bit length at offset 0 followed by the 16-bit
     * identifier at offset 2.
     */
    public static final int PROTOBUF_HEADER_LEN = 4;
    public static final short PROTOBUF_PROTOCOL_IDENTIFIER = (short) 0xdc00;

    /**
     * Message identifiers: protoToByteBuffer writes one into bytes 4 to 7 of the header, and
     * peekUri reads it back from the same offset.
     */
    public static final int PCS_AppGetUserInfoResURI = 518941;
    public static final int PCS_GetAppOfficialInfoURI = 522781;
    public static final int PCS_GetMissedChatMessageResURI = 6432;
    public static final int PCS_GetMissedChatMessageURI = 6176;
    public static final int PCS_GlobalKickURI = 34839;
    public static final int PCS_ImKickURI = 1047;
    public static final int PCS_LoginLbsResURI = 512513;
    public static final int PCS_LoginLbsURI = 512257;
    public static final int PCS_LoginLinkdResURI = 513047;
    public static final int PCS_LoginLinkdURI = 512791;
    public static final int PCS_LogoutResURI = 5143;
    public static final int PCS_LogoutURI = 4887;
    public static final int PCS_MultiRouteChatMsgAckURI = 5920;
    public static final int PCS_MultiRouteChatMsgResURI = 3616;
    public static final int PCS_MultiRouteChatMsgURI = 3360;
    public static final int PCS_OfficialMsgURI = 521757;
    public static final int PCS_OfflineMsgNormalACKURI = 1972;
    public static final int PCS_OfflineMsgRequestNormalResURI = 1716;
    public static final int PCS_OfflineMsgRequestNormalURI = 1460;

    public static final int PCS_RemoveDeviceTokenURI = 138269;
    public static final int PCS_SyncOfficialMsgResURI = 522269;
    public static final int PCS_SyncOfficialMsgURI = 522013;

    public static final int IMDB_SVID = 29;
    public static final int IMCHAT2D_SVID = 32;
    public static final int IMLINKD_SVID = 23;
    public static final int IMOFFLINEMSGV2_SVID = 180;

    public static final int LBS_SVID = 1;

    /**
     * Regular header size: 4 bytes of length, 4 bytes of URI and 2 bytes of result code.
     */
    public static final int HEAD_LEN = 10;

    public static final int PACKET_LEN_POSITION = 0;
    public static final int PACKET_PROTOCOL_IDENTIFIER_POSITION = 2;

    public static final int PYYCallCheckVersionResURI = 260097;
    public static final int PYYCallCheckVersionURI = 259841;
    public static final int PYYCallLoginlbsResURI = 256769;

    /**
     * protoToByteBuffer always writes RES_SUCCESS as the result code of an outgoing packet.
     */
    public static final short RES_SUCCESS = 200;
    public static final short RES_EACCESS = 405;

    public static final int PAppLoginURI = 768001;
    public static final int PAppLoginResURI = 768257;
    public static final int PAppActiveUserURI = 768513;
    public static final int PAppActiveUserResURI = 768769;
    public static final int PAppGetPINCodeURI = 769537;
    public static final int PAppGetPINCodeResURI = 769793;
    public static final int PAppUserRegisterURI = 770817;
    public static final int PAppUserRegisterResURI = 771329;
    public static final int PAppUserSendSmsURI = 771073;
    public static final int PGetCurrentPhoneURI = 771585;
    public static final int PGetCurrentPhoneResURI = 771841;
    public static final int PGetPINCodeURI = 256001;
    public static final int PGetPINCodeResURI = 256257;
    public static final int PCheckPINCodeURI = 257537;
    public static final int PCheckPinCodeResURI = 257793;
    public static final int PCheckTelephoneURI = 258049;
    public static final int PCheckTelephoneResURI = 258305;

    public static final int PPushServerPingURI = 258561;
    public static final int PPushServerPingResURI = 258817;

    public static final int PLoginLBSURI = 256513;

    public static final int PExchangeKeyLBSResURI = 2049;
    public static final int PExchangeKeyResURI = 5380;
    public static final int PExchangeKeyURI = 4356;

    public static final int PCS_PingImLinkdReqURI = 791;
    public static final int PCS_WrapRequestURI = 68119;

    public static final int PCS_PrepareLoginLinkdURI = 512279;
    public static final int PCS_PrepareLoginLinkdResURI = 512535;

    public static final int PCS_UpdateDeviceTokenResURI = 134685;
    public static final int PCS_UpdateDeviceTokenReqURI = 134429;

    public static final int PNotifyUnbindPhoneURI = 774401;

    public static final int PSC_PingResCheckConnURI = 128535;

    public static final int PSC_PingCheckConnURI = 128279;

    /**
     * Upper bounds checked while decoding: a length prefix above 256 KiB or a container count
     * above 512 raises InvalidProtocolData with ERROR_LEN.
     */
    private static final int MT_BINARY_MAX_SIZE = 256 * 1024;
    private static final int MT_CONTAINER_MAX_ELEMENT_COUNT = 512;

    public static final int PROTOBUF_VERSION = 0;

    public static boolean isProtobufProtocol(ByteBuffer buffer) {
        // Sets the buffer to little-endian as a side effect, which later reads on the same buffer
        // also use; the read is absolute, so the position is untouched.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort(PACKET_PROTOCOL_IDENTIFIER_POSITION) == PROTOBUF_PROTOCOL_IDENTIFIER;
    }

    public static void skipHeader(ByteBuffer bb) {
        // Reads the identifier in the buffer's current byte order, so the buffer should already be
        // little-endian; afterwards the position sits at the first body byte.
        if (bb.getShort(PACKET_PROTOCOL_IDENTIFIER_POSITION) == PROTOBUF_PROTOCOL_IDENTIFIER) {
            ((Buffer) bb).position(PROTOBUF_HEADER_LEN);
        } else {
            ((Buffer) bb).position(HEAD_LEN);
        }
    }

    public static short skipHeaderAndGetRes(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(8);
        short res = bb.getShort();
        return res;
    }

    public static int peekUri(ByteBuffer message) {
        // Returns -1 for protobuf packets and when the buffer is too short to read the identifier
        // or the URI; the reads are absolute, so the position does not change.
        int uri = -1; // invalid uri

        message.order(ByteOrder.LITTLE_ENDIAN);
        try {
            if (message.getShort(PACKET_PROTOCOL_IDENTIFIER_POSITION) == PROTOBUF_PROTOCOL_IDENTIFIER) {
                VLDebug.logE("received protobuf protocol");
            } else {
                uri = message.getInt(PROTOBUF_HEADER_LEN);
            }
        } catch (Exception e) {
            VLDebug.logW(e.getMessage());
        }

        return uri;
    }

    public static int peekLength(ByteBuffer message) {
        if (isProtobufProtocol(message)) {
            // The protobuf length is an unsigned 16-bit value, so a raw short of -1 is returned as
            // 65535.
            return message.getShort(PACKET_LEN_POSITION) & 0xFFFF;
        } else {
            // isProtobufProtocol has already set the buffer to little-endian for this read.
            return message.getInt(PACKET_LEN_POSITION);
        }
    }

    public static ByteBuffer protoToByteBuffer(int uri, Marshallable entity) {
        // The buffer is exactly the body size plus the 10-byte header, and the first field holds
        // that total: a 6-byte body gives a 16-byte buffer whose length field is 16.
        int size = entity.size();
        ByteBuffer bb = ByteBuffer.allocate(size + HEAD_LEN);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(size + HEAD_LEN);
        bb.putInt(uri);
        bb.putShort(RES_SUCCESS);
        // The body follows the 10 header bytes; the buffer that marshall returns is the one used
        // from here on.
        bb = entity.marshall(bb);
        ((Buffer) bb).flip();

        return bb;
    }

    public static void marshall(ByteBuffer bb, byte[] data) {
        if (null != data) {
            // The length prefix is a 16-bit value; a null array is written as length 0, the same
            // as an empty one.
            bb.putShort((short) data.length);
            bb.put(data);
        } else {
            bb.putShort((short) 0);
        }
    }

    public static void marshall(ByteBuffer bb, String string) {
        if (string != null && string.length() > 0) {
            // Encodes with the platform default charset, and calcMarshallSize uses the same
            // encoding so the sizes agree; null and empty strings both become a bare zero prefix.
            byte[] data = string.getBytes();
            bb.putShort((short) data.length);
            bb.put(data);
        } else {
            bb.putShort((short) 0);
        }
    }

    public static byte[] unMarshallByteArray(ByteBuffer bb) throws InvalidProtocolData {
        try {
            short byteLen = bb.getShort();

            // A negative length is rejected with ERROR_LEN; a zero length decodes to null, so an
            // empty array written by marshall comes back as null.
            if (byteLen < 0 || byteLen > MT_BINARY_MAX_SIZE) {
                throw new InvalidProtocolData(InvalidProtocolData.ERROR_LEN);
            }

            byte[] data;
            if (byteLen > 0) {
                data = new byte[byteLen];
                bb.get(data);
            } else {
                data = null;
            }
            return data;
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            throw new InvalidProtocolData(e);
        }
    }

    public static int calcMarshallSize(byte[] byteArray) {
        // Two bytes of length prefix plus the payload; null still costs 2 bytes, matching what
        // marshall writes.
        return byteArray != null ? byteArray.length + 2 : 2;
    }

    public static int calcMarshallSize(String string) {
        return string != null ? string.getBytes().length + 2 : 2;
    }

    public static <T> ByteBuffer marshall(ByteBuffer bb, Collection<T> data, Class<T> elemClass) {
        // The layout is a 32-bit element count followed by each element; null and empty
        // collections both write count 0. Numbers, strings and byte arrays are picked by
        // elemClass; any other element must implement Marshallable, or a RuntimeException is
        // thrown.
        if (null != data && data.size() != 0) {
            bb.putInt(data.size());

            for (T elem : data) {
                if (elemClass == Integer.class) {
                    bb.putInt((Integer) elem);
                } else if (elemClass == Short.class) {
                    bb.putShort((Short) elem);
                } else if (elemClass == Long.class) {
                    bb.putLong((Long) elem);
                } else if (elemClass == String.class) {
                    marshall(bb, (String) elem);
                } else if (elemClass == byte[].class) {
                    marshall(bb, (byte[]) elem);
                } else if (elem instanceof Marshallable) {
                    bb = ((Marshallable) elem).marshall(bb);
                } else {
                    throw new RuntimeException("unable to marshal element of class " + elemClass.getName());
                }
            }
        } else { // empty container
            bb.putInt(0);
        }

        return bb;
    }

    public static <T> void unMarshall(ByteBuffer bb, Collection<T> data, Class<T> elemClass) throws InvalidProtocolData {
        try {
            int size = bb.getInt();
            // A count above 512 fails with ERROR_LEN before any element is read; a negative count
            // reads no elements.
            if (size > MT_CONTAINER_MAX_ELEMENT_COUNT) {
                throw new InvalidProtocolData(InvalidProtocolData.ERROR_LEN);
            } else {
                @SuppressWarnings("unchecked")
                T elem;

                for (int i = 0; i < size; i++) {
                    try {
                        // Primitive elements are boxed and cast to T unchecked, so elemClass must
                        // match the collection's element type.
                        if (elemClass == Integer.class) {
                            elem = (T) (Integer) bb.getInt();
                        } else if (elemClass == Short.class) {
                            elem = (T) (Short) bb.getShort();
                        } else if (elemClass == Long.class) {
                            elem = (T) (Long) bb.getLong();
                        } else if (elemClass == String.class) {
                            elem = (T) unMarshallShortString(bb);
                        } else if (elemClass == byte[].class) {
                            elem = (T) unMarshallByteArray(bb);
                        } else {
                            // Other element types are built with their no-argument constructor and
                            // then fill themselves from the buffer; if construction fails, the
                            // exception is printed and that element is skipped without reading
                            // bytes.
                            elem = elemClass.newInstance();
                            if (elem instanceof Marshallable) {
                                ((Marshallable) elem).unmarshall(bb);
                            } else {
                                VLDebug.logE("IProtoHelper::unMarshall invalid elemClass type " + elemClass.getName());
                            }
                        }
                        data.add(elem);
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            throw new InvalidProtocolData(e);
        } catch (InvalidProtocolData e) {
            throw e;
        }
    }

    public static <T> int calcMarshallSize(Collection<T> data) {
        // container size
        int pkgSize = 4;

        // Dispatches on each element's runtime type instead of a class argument: two Integers give
        // 4 + 4 + 4 = 12 bytes.
        if (null != data) {
            for (T elem : data) {
                if (elem instanceof Integer) {
                    pkgSize += 4;
                } else if (elem instanceof Short) {
                    pkgSize += 2;
                } else if (elem instanceof Long) {
                    pkgSize += 8;
                } else if (elem instanceof Marshallable) {
                    pkgSize += ((Marshallable) elem).size();
                } else if (elem instanceof String) {
                    pkgSize += calcMarshallSize((String) elem);
                } else if (elem instanceof byte[]) {
                    pkgSize += calcMarshallSize((byte[]) elem);
                } else {
                    VLDebug.logE("IProtoHelper::calcMarshallSize invalid T type.");
                    break;
                }
            }
        }
        return pkgSize;
    }

    public static <K, T> ByteBuffer marshall(ByteBuffer bb, Map<K, T> data, Class<T> elemClass) {
        // Each entry is written as key then value after a 32-bit count. Keys are picked by runtime
        // type; values are picked by elemClass for numbers and by runtime type otherwise. An
        // unsupported key or value throws IllegalStateException.
        if (null != data && data.size() != 0) {
            bb.putInt(data.size());

            for (Map.Entry<K, T> entry : data.entrySet()) {
                final K key = entry.getKey();
                if (key instanceof Short) {
                    bb.putShort((Short) key);
                } else if (key instanceof Integer) {
                    bb.putInt((Integer) key);
                } else if (key instanceof Long) {
                    bb.putLong((Long) key);
                } else if (key instanceof String) {
                    marshall(bb, (String) key);
                } else if (key instanceof byte[]) {
                    marshall(bb, (byte[]) key);
                } else { // not supported key type
                    throw new IllegalStateException("marshall Map but unknown key type: " + key.getClass().getName());
                }

                final T elem = entry.getValue();
                if (elemClass == Integer.class) {
                    bb.putInt((Integer) elem);
                } else if (elemClass == Short.class) {
                    bb.putShort((Short) elem);
                } else if (elemClass == Long.class) {
                    bb.putLong((Long) elem);
                } else if (elem instanceof Marshallable) {
                    bb = ((Marshallable) elem).marshall(bb);
                } else if (elem instanceof String) {
                    marshall(bb, (String) elem);
                } else if (elem instanceof byte[]) {
                    marshall(bb, (byte[]) elem);
                } else {
                    throw new IllegalStateException("marshall Map but unknown value type: " + elem.getClass().getName());
                }
            }
        } else { // empty container
            bb.putInt(0);
        }

        return bb;
    }

    @SuppressLint("UseSparseArrays")
    public static <K, T> void unMarshall(ByteBuffer bb, Map<K, T> out, Class<K> keyClass, Class<T> elemClass) throws InvalidProtocolData {
        try {
            // Keys are decoded by keyClass and values by elemClass; a count above 512 fails with
            // ERROR_LEN.
            final int size = bb.getInt();
            if (size > MT_CONTAINER_MAX_ELEMENT_COUNT) {
                throw new InvalidProtocolData(InvalidProtocolData.ERROR_LEN);
            } else {
                for (int i = 0; i < size; i++) {
                    @SuppressWarnings("unchecked")
                    K key;
                    if (keyClass == Short.class) {
                        key = (K) (Short) bb.getShort();
                    } else if (keyClass == Integer.class) {
                        key = (K) (Integer) bb.getInt();
                    } else if (keyClass == Long.class) {
                        key = (K) (Long) bb.getLong();
                    } else if (keyClass == byte[].class) {
                        key = (K) unMarshallByteArray(bb);
                    } else if (keyClass == String.class) {
                        key = (K) unMarshallShortString(bb);
                    } else {
                        throw new IllegalStateException("unMarshall Map but unknown key type: " + keyClass.getName());
                    }

                    @SuppressWarnings("unchecked")
                    T elem;
                    try {
                        if (elemClass == Integer.class) {
                            elem = (T) (Integer) bb.getInt();
                        } else if (elemClass == Short.class) {
                            elem = (T) (Short) bb.getShort();
                        } else if (elemClass == Long.class) {
                            elem = (T) (Long) bb.getLong();
                        } else if (elemClass == String.class) {
                            elem = (T) unMarshallShortString(bb);
                        } else if (elemClass == byte[].class) {
                            elem = (T) unMarshallByteArray(bb);
                        } else if (elemClass == String.class) {
                            elem = (T) unMarshallShortString(bb);
                        } else {
                            // A value class that is not Marshallable throws IllegalStateException.
                            // A failed construction is printed and the entry is skipped, with its
                            // key bytes already consumed.
                            elem = elemClass.newInstance();
                            if (elem instanceof Marshallable) {
                                ((Marshallable) elem).unmarshall(bb);
                            } else {
                                throw new IllegalStateException("unMarshall Map but unknown value type: " + elemClass.getName());
                            }
                        }
                        // A repeated key replaces the earlier entry, so the map can end up with
                        // fewer entries than the count.
                        out.put(key, elem);
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            throw new InvalidProtocolData(e);
        } catch (InvalidProtocolData e) {
            throw e;
        }
    }

    public static <K, T> int calcMarshallSize(Map<K, T> data) {
        // container size
        int pkgSize = 4;

        // Example: a map with one Short key and one Long value needs 4 + 2 + 8 = 14 bytes.
        if (null != data) {
            for (Map.Entry<K, T> entry : data.entrySet()) {
                K key = entry.getKey();
                if (key instanceof Short) {
                    pkgSize += 2;
                } else if (key instanceof Integer) {
                    pkgSize += 4;
                } else if (key instanceof Long) {
                    pkgSize += 8;
                } else if (key instanceof byte[]) {
                    pkgSize += calcMarshallSize((byte[]) key);
                } else if (key instanceof String) {
                    pkgSize += calcMarshallSize((String) key);
                } else {
                    throw new IllegalStateException("calcMarshallSize Map but unknown key type: " + key.getClass().getName());
                }

                T value = entry.getValue();
                if (value instanceof Integer) {
                    pkgSize += 4;
                } else if (value instanceof Short) {
                    pkgSize += 2;
                } else if (value instanceof Long) {
                    pkgSize += 8;
                } else if (value instanceof Marshallable) {
                    pkgSize += ((Marshallable) value).size();
                } else if (value instanceof String) {
                    pkgSize += calcMarshallSize((String) value);
                } else if (value instanceof byte[]) {
                    pkgSize += calcMarshallSize((byte[]) value);
                } else {
                    throw new IllegalStateException("calcMarshallSize Map but unknown value type: " + value.getClass().getName());
                }
            }
        }
        return pkgSize;
    }

    public static String unMarshallShortString(ByteBuffer bb) throws InvalidProtocolData {
        try {
            short byteLen = bb.getShort();
            // Follows the same 16-bit length rules as unMarshallByteArray; the bytes are decoded
            // with the platform default charset, and length zero yields null, not an empty string.
            if (byteLen < 0 || byteLen > MT_BINARY_MAX_SIZE) {
                throw new InvalidProtocolData(InvalidProtocolData.ERROR_LEN);
            }

            String data;
            if (byteLen > 0) {
                byte[] tempData = new byte[byteLen];
                bb.get(tempData);
                data = new String(tempData);
            } else
                data = null;
            return data;
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            throw new InvalidProtocolData(e);
        }
    }
}
