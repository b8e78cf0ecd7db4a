package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/**
 * Receives the inner packets of PCS_WrapRequest, keyed by the inner uri, not 68119.
 */
public interface WrapUriDataHandler {
    /** packetData is the wrapped inner packet of a PCS_WrapRequest whose inner uri is uri. */
    void onWrappedData(int uri, ByteBuffer packetData);
}
