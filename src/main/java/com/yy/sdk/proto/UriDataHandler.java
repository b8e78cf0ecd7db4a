package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/**
 * Called for each incoming packet whose uri this handler was registered for.
 */
public interface UriDataHandler {
    /**
     * hasHead: data still starts with the 10-byte header at index 0; otherwise it is a bare body.
     */
    void onData(int uri, ByteBuffer data, boolean hasHead);
}
