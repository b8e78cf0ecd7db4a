/*
 * Base type for the network channels. It holds the link handler, the server address and a
 * per-instance connection id, and its static factories build either a TCPChannel or a UDPChannel;
 * subclasses supply connect, close and sendData.
 */
package com.yy.sdk.network;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public abstract class AbstractChannel {
    protected ILinkHandler mLinkHandler = null;
    protected int mConnId = 0;
    /**
     * A shared counter that every channel constructor reads and then increments.
     */
    public static int globalConnId = 0;
    protected InetSocketAddress mSockAddr = null;

    public static AbstractChannel createTCPChannel(InetSocketAddress server, InetSocketAddress proxy, int exchangeKeyUri, ILinkHandler clientHandler) {
        return new TCPChannel(server, proxy, exchangeKeyUri, clientHandler);
    }

    public static AbstractChannel createTCPChannel(InetSocketAddress server, InetSocketAddress proxy, int exchangeKeyUri, ILinkHandler clientHandler, int connTimeout, int readTimeout) {
        return new TCPChannel(server, proxy, exchangeKeyUri, clientHandler, connTimeout, readTimeout);
    }

    public static AbstractChannel createUDPChannel(InetSocketAddress server, int exchangeKeyUri, ILinkHandler clientHandler) {
        return new UDPChannel(server, exchangeKeyUri, clientHandler);
    }

    public AbstractChannel(InetSocketAddress server, ILinkHandler clientHandler) {
        this.mLinkHandler = clientHandler;
        this.mSockAddr = server;
        // Each construction takes the current counter value and then bumps it, so successive
        // channels get connIds 0, 1, 2 and so on, which the subclasses use to tell connections
        // apart in their logs.
        int conId = globalConnId;
        globalConnId = conId + 1;
        this.mConnId = conId;
    }

    public abstract boolean connect();

    public abstract void close();

    public abstract boolean sendData(ByteBuffer byteBuffer);
}
