package com.yy.sdk.network;

import java.nio.ByteBuffer;

/**
 * Callbacks of a channel, made on the network thread.
 */
public interface ILinkHandler {
    /** Connected, and the key exchange done when the channel is encrypted. */
    void onConnected();

    /** The channel failed and is already closed. */
    void onError();

    /** One whole decrypted packet, header included, little-endian, at position 0; reused after return. */
    void onData(ByteBuffer packet);
}
