/*
 * Lists login authentication types with the int each carries on the wire. It converts back from an
 * int through a lookup table that is built once when the enum loads.
 */
package com.yy.sdk.lbs.req;

import android.util.SparseArray;

public enum LbsAuthType {
    UNKNOWN(-1),
    YYUID_MAPPING(0),
    OAUTH(1),
    PASSWD(2),
    COOKIE(3),
    NAME_MAPPING(4),
    PIN_CODE(5),
    PINCODE_RESET(7);
    
    private static final SparseArray<LbsAuthType> intToTypeMap;
    private final int value;

    static {
        intToTypeMap = new SparseArray<>();
        for (LbsAuthType type : values()) {
            intToTypeMap.put(type.intValue(), type);
        }
    }

    private LbsAuthType(int type) {
        this.value = type;
    }

    public int intValue() {
        return this.value;
    }

    public static LbsAuthType fromInt(int i) {
        LbsAuthType type = intToTypeMap.get(i);
        if (type != null) {
            return type;
        }
        // An int with no constant, such as 6, throws here rather than mapping to UNKNOWN.
        throw new IllegalArgumentException("unknown LoginResCode with value " + i);
    }
}
