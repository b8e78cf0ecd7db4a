/*
 * Implements the channel contract over a connected, non-blocking UDP socket, where each datagram
 * is one packet. connect registers the socket for reads, connects it and calls onConnected at
 * once, since UDP has no handshake. With crypt, onConnected sends the key exchange and the channel
 * waits in status 2 for the reply datagram; otherwise, it reports ready immediately. doRead then
 * hands each decrypted datagram straight to the ILinkHandler, and failures run onError, which
 * closes the channel and notifies the handler.
 */
package com.yy.sdk.network;

import com.yy.sdk.udata.YYTimeouts;
import com.yy.yyalbum.vl.VLDebug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;

public class UDPChannel extends ChannelBase implements NIORunnable {
    private DatagramChannel mChannel;
    private ByteBuffer mReadBuf = ByteBuffer.allocate(1034);
    private int mStatus = 0;

    public UDPChannel(InetSocketAddress server, int key, ILinkHandler clientHandler) {
        super(server, key, clientHandler);
    }

    public boolean connect() {
        VLDebug.logI("UDP Connecting to: " + this.mSockAddr.toString() + " connId = " + this.mConnId);
        long t1 = System.currentTimeMillis();
        try {
            this.mChannel = DatagramChannel.open();
            this.mChannel.configureBlocking(false);
            this.mChannel.socket().setSoTimeout(YYTimeouts.IP_READ_TIMEOUT);
            // Registers for reads (1 is OP_READ) before onConnected sends anything, so a reply
            // datagram can be selected.
            NIORunner.getInstance().add(this, 1);
            this.mChannel.connect(this.mSockAddr);
            this.mStatus = 1;
            // The result is ignored: if the key exchange fails, onError has already run, yet
            // connect still returns true.
            onConnected();
            return true;
        } catch (IOException e) {
            long t2 = System.currentTimeMillis();
            VLDebug.logE("UDP Connect to " + this.mSockAddr.toString() + " Failed, time use " + ((int) (t2 - t1)));
            return false;
        }
    }

    public boolean onConnected() {
        VLDebug.logI("UDP Connected to: " + this.mSockAddr.toString() + " connId = " + this.mConnId);
        if (needCrypt()) {
            if (!getRC4Key()) {
                onError();
                return false;
            }
            this.mStatus = 2;
        } else {
            this.mStatus = 3;
            if (this.mLinkHandler != null) {
                this.mLinkHandler.onConnected();
            }
        }
        return true;
    }

    public void onRead() {
        if (this.mChannel == null) {
            VLDebug.logE("trying to read null channel " + this.mSockAddr + " connId = " + this.mConnId);
            return;
        }
        try {
            // Cleared before each read because a datagram read takes one whole datagram; bytes
            // beyond the 1034-byte capacity are discarded by DatagramChannel.
            this.mReadBuf.clear();
            int readLen = this.mChannel.read(this.mReadBuf);
            if (readLen <= 0) {
                VLDebug.logE("readLen : " + readLen + ", generally it means server has closed the connection");
                onError();
                return;
            }
            this.mReadBuf.flip();
            doRead();
        } catch (IOException e) {
            VLDebug.logE("onRead exception, " + this.mSockAddr, e);
            onError();
        }
    }

    private void doRead() {
        if (this.mStatus == 2) {
            // readRC4Key requires the header length to equal the datagram size, so the reply must
            // arrive in one datagram.
            if (readRC4Key(this.mReadBuf)) {
                this.mStatus = 3;
                if (this.mLinkHandler != null) {
                    this.mLinkHandler.onConnected();
                    return;
                }
                return;
            }
            onError();
        } else if (this.mStatus == 3) {
            decrypt(this.mReadBuf);
            if (this.mLinkHandler != null) {
                // mReadBuf is handed over directly and cleared on the next read, so the handler
                // must be done with it during this call.
                this.mLinkHandler.onData(this.mReadBuf);
            }
        } else {
            VLDebug.logW("recv data in invalid conn");
        }
    }

    protected int doSend(ByteBuffer out) {
        if (out == null) {
            return -2;
        }
        if (this.mChannel == null) {
            VLDebug.logE("trying to write null channel " + this.mSockAddr + " connId = " + this.mConnId);
            return -1;
        }
        try {
            ByteBuffer xorBuf = encrypt(out);
            if (xorBuf != null) {
                // A datagram is written whole or not at all, so no write loop is needed; 0 means
                // nothing was sent.
                return this.mChannel.write(xorBuf);
            }
            VLDebug.logE("doSend crypt failed");
            return 0;
        } catch (IOException e) {
            VLDebug.logE("doSend exception, " + this.mSockAddr, e);
            onError();
            return -1;
        }
    }

    public SelectableChannel channel() {
        return this.mChannel;
    }

    public InetSocketAddress address() {
        return this.mSockAddr;
    }

    public void onError() {
        VLDebug.logE("error happes " + this.mSockAddr + " connId = " + this.mConnId);
        close();
        if (this.mLinkHandler != null) {
            this.mLinkHandler.onError();
        }
    }

    public void close() {
        // Status 4 makes repeated closes do nothing, but each onError call still notifies the
        // handler.
        if (this.mStatus != 4) {
            VLDebug.logI("close UDP channel " + this.mSockAddr + " connId = " + this.mConnId);
            try {
                if (this.mChannel != null) {
                    this.mChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.mStatus = 4;
        }
    }

    public boolean sendData(ByteBuffer buffer) {
        // Unlike TCP, there is no connected check here; doSend handles a null channel itself.
        return doSend(buffer) > 0;
    }
}
