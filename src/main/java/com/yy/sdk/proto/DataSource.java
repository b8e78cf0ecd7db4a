package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/**
 * A connection packets are sent on and whose incoming packets are dispatched by URI.
 */
public interface DataSource {
    boolean isConnected();

    /** Sends a flipped packet once. */
    boolean send(ByteBuffer data);

    /** Sends and resends the packet until a packet with resUri arrives or it times out. */
    boolean ensureSend(ByteBuffer data, int resUri);

    /**
     * Register and unregister as a pair, with the same uri and the same handler instance.
     */
    void regUriHandler(int uri, UriDataHandler h);

    void unregUriHandler(int uri, UriDataHandler h);

    void regWrapUriHandler(int uri, WrapUriDataHandler h);

    void unregWrapUriHandler(int uri, WrapUriDataHandler h);
}
