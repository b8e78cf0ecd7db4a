package com.yy.sdk.network;

import java.nio.channels.SelectableChannel;

/**
 * A channel driven by NIORunner's selector; it is registered with itself as the attachment.
 */
public interface NIORunnable {
    /**
     * The channel registered with the selector; this object is its attachment.
     */
    SelectableChannel channel();

    /** The connect is ready; true means the channel should now be registered for reading. */
    boolean onConnected();

    void onRead();
}
