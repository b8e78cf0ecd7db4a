/*
 * Implements a non-blocking TCP connection driven by the NIORunner thread, with an optional key
 * exchange and framing of the byte stream into whole packets. connect opens the socket, registers
 * it for connect events and arms a timeout on the ReqThread handler. onConnected then finishes the
 * connect and either starts the key exchange (status 2) or reports the link ready (status 3).
 * onRead fills mReadBuf, and doRead passes it to onExchangeKey or, after decryption, to asmProto,
 * which delivers each complete packet to the ILinkHandler. Failures go through onError, which
 * closes the channel and notifies the handler.
 */
package com.yy.sdk.network;

import android.os.Handler;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.req.ReqThread;
import com.yy.sdk.udata.YYTimeouts;
import com.yy.yyalbum.vl.VLDebug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

public class TCPChannel extends ChannelBase implements NIORunnable {
    private SocketChannel mChannel;
    /**
     * Receives raw socket bytes. It is flipped for processing and then cleared by onExchangeKey or
     * asmProto before the next read.
     */
    private ByteBuffer mReadBuf = ByteBuffer.allocate(1034);
    private int mStatus = 0;
    private Handler mHandler;
    /**
     * Posted by startConnectTimer. If it runs before onConnected or close removes it, the connect
     * counts as failed.
     */
    private Runnable mConnectTimeTask = new Runnable() {
        public void run() {
            VLDebug.logW("TCP connecting timeout " + TCPChannel.this.mSockAddr);
            TCPChannel.this.onError();
        }
    };
    /**
     * Only logged by connect; the socket itself connects straight to mSockAddr.
     */
    private InetSocketAddress mProxy;
    private final int kConnTimeout;
    private final int kReadTimeout;

    private int mProtoLen = 0;
    private byte[] mBytesBuf = new byte[2068];
    /**
     * Holds stream bytes not yet consumed as a full packet, kept in write mode so that position is
     * the buffered byte count. asmProto grows it when a chunk would not fit.
     */
    private ByteBuffer mProtoBuf = ByteBuffer.allocate(2068);
    /**
     * Reused for every delivered packet, so the handler must finish with it before the next packet
     * overwrites it.
     */
    private ByteBuffer mOutBuf = ByteBuffer.allocate(1034);

    public TCPChannel(InetSocketAddress server, InetSocketAddress proxy, int key, ILinkHandler clientHandler) {
        super(server, key, clientHandler);
        this.mSockAddr = server;
        this.mProxy = proxy;
        this.kConnTimeout = YYTimeouts.TCP_CONN_TIMEOUT;
        this.kReadTimeout = YYTimeouts.IP_READ_TIMEOUT;
    }

    public TCPChannel(InetSocketAddress server, InetSocketAddress proxy, int key, ILinkHandler clientHandler, int connTimeout, int readTimeout) {
        super(server, key, clientHandler);
        this.mSockAddr = server;
        this.mProxy = proxy;
        this.kConnTimeout = connTimeout;
        this.kReadTimeout = readTimeout;
    }

    private void startConnectTimer() {
        if (this.mHandler == null) {
            this.mHandler = ReqThread.handler();
        }
        // The timeout task runs on the ReqThread handler, not on the selector thread.
        this.mHandler.postDelayed(this.mConnectTimeTask, (long) this.kConnTimeout);
    }

    private void stopConnectTimer() {
        if (this.mHandler != null) {
            this.mHandler.removeCallbacks(this.mConnectTimeTask);
        }
    }

    public boolean connect() {
        VLDebug.logI("TCP Connecting to: " + this.mSockAddr.toString() + " connId = " + this.mConnId);
        if (this.mProxy != null) {
            VLDebug.logD("by proxy" + this.mProxy.toString());
        }
        long t1 = System.currentTimeMillis();
        long t2;
        int timeUse;
        try {
            this.mChannel = SocketChannel.open();
            this.mChannel.configureBlocking(false);
            this.mChannel.socket().setSoTimeout(this.kReadTimeout);
            // A non-blocking connect normally returns before the handshake completes; NIORunner
            // calls onConnected once the key turns connectable (interest 8 is OP_CONNECT).
            this.mChannel.connect(this.mSockAddr);
            this.mStatus = 1;
            NIORunner.getInstance().add(this, 8);
            startConnectTimer();
            return true;
        } catch (IOException e) {
            t2 = System.currentTimeMillis();
            timeUse = (int) (t2 - t1);
            VLDebug.logE("TCP Connect to " + this.mSockAddr.toString() + " Failed, time use " + timeUse);
            return false;
        } catch (AssertionError e2) {
            t2 = System.currentTimeMillis();
            timeUse = (int) (t2 - t1);
            VLDebug.logE("TCP Connect to " + this.mSockAddr.toString() + " Failed, time use " + timeUse);
            return false;
        }
    }

    public boolean onConnected() {
        try {
            if (this.mChannel.isConnectionPending()) {
                // finishConnect returning false means the handshake is still in progress, and
                // returning false below keeps the key registered for connect.
                if (this.mChannel.finishConnect()) {
                    VLDebug.logI("TCP Connected to: " + this.mSockAddr.toString() + " connId = " + this.mConnId);
                    if (needCrypt()) {
                        if (getRC4Key()) {
                            this.mStatus = 2;
                        } else {
                            VLDebug.logE("getRC4Key failed connId = " + this.mConnId);
                            onError();
                            stopConnectTimer();
                            // Returns true even on failure; onError has already closed the
                            // channel.
                            return true;
                        }
                    } else {
                        this.mStatus = 3;
                        if (this.mLinkHandler != null) {
                            this.mLinkHandler.onConnected();
                        }
                    }
                    // The timer stops once the connect succeeds. In the crypt case, the link is
                    // reported ready only later, when onExchangeKey accepts the reply.
                    stopConnectTimer();
                    return true;
                }
                VLDebug.logE("TCP still connecting..." + this.mSockAddr.toString() + " connId = " + this.mConnId);
                return false;
            }
            VLDebug.logE("TCP is not in connection pending state.");
            onError();
            stopConnectTimer();
            return true;
        } catch (IOException e) {
            VLDebug.logE("onConnected exception  connId = " + this.mConnId);
            VLDebug.logEx(Thread.currentThread(), e);
            onError();
            stopConnectTimer();
            return false;
        } catch (NoConnectionPendingException e2) {
            VLDebug.logE("onConnected exception  connId = " + this.mConnId);
            VLDebug.logEx(Thread.currentThread(), e2);
            onError();
            stopConnectTimer();
            return false;
        }
    }

    public void onRead() {
        if (this.mChannel == null) {
            VLDebug.logE("trying to read null channel " + this.mSockAddr + " connId = " + this.mConnId);
            return;
        }
        try {
            // read appends after any bytes still in mReadBuf. A result of -1 means the peer closed
            // the connection, and 0 is also treated as a failure.
            int readLen = this.mChannel.read(this.mReadBuf);
            if (readLen <= 0) {
                VLDebug.logE("readLen : " + readLen + ", server close conn");
                onError();
                return;
            }
            this.mReadBuf.flip();
            doRead();
        } catch (IOException e) {
            VLDebug.logE("onRead exception, " + this.mSockAddr);
            VLDebug.logEx(Thread.currentThread(), e);
            onError();
        }
    }

    private void doRead() {
        if (this.mStatus == 2) {
            onExchangeKey(this.mReadBuf);
        } else if (this.mStatus == 3) {
            // The decrypt result is not checked; without crypt, it returns false and leaves the
            // bytes as they are.
            decrypt(this.mReadBuf);
            asmProto(this.mReadBuf);
        } else {
            VLDebug.logW("recv data in invalid conn");
        }
    }

    protected int doSend(ByteBuffer out) {
        int nWrite = -1;
        if (out == null) {
            return -2;
        }
        if (this.mChannel == null) {
            VLDebug.logE("trying to write null channel " + this.mSockAddr + " connId = " + this.mConnId);
            return -1;
        }
        try {
            // encrypt returns the input unchanged when no crypt is set.
            ByteBuffer xorBuf = encrypt(out);
            if (xorBuf != null) {
                nWrite = 0;
                // A non-blocking write may write only part of the buffer, so this loops until
                // every byte has gone out.
                while (xorBuf.hasRemaining()) {
                    nWrite += this.mChannel.write(xorBuf);
                }
            } else {
                VLDebug.logE("doSend crypt failed");
                return 0;
            }
        } catch (IOException e) {
            VLDebug.logE("doSend exception, " + this.mSockAddr);
            VLDebug.logEx(Thread.currentThread(), e);
            // After an IOException, the method returns the count written so far (0 if none), with
            // the channel already closed by onError.
            onError();
        }
        return nWrite;
    }

    private void onExchangeKey(ByteBuffer rc4Key) {
        // The whole read is copied into mOutBuf so that readRC4Key's check of the header length
        // against the buffer limit covers exactly this read. mReadBuf is then cleared for the next
        // read.
        if (this.mOutBuf.limit() < rc4Key.limit()) {
            this.mOutBuf = ByteBuffer.allocate(rc4Key.limit());
        }
        this.mOutBuf.clear();
        this.mOutBuf.put(rc4Key);
        this.mOutBuf.flip();
        rc4Key.clear();
        if (readRC4Key(this.mOutBuf)) {
            this.mStatus = 3;
            if (this.mLinkHandler != null) {
                this.mLinkHandler.onConnected();
                return;
            }
            return;
        }
        VLDebug.logE("readRC4Key failed connId = " + this.mConnId);
        onError();
    }

    // Accumulates stream data and hands out each complete length-prefixed packet.
    private void asmProto(ByteBuffer in) {
        // Grows mProtoBuf to exactly the buffered bytes plus the new chunk. For example, 2000
        // buffered bytes in a 2068-byte buffer plus a 100-byte chunk give a 2100-byte buffer that
        // starts with the old 2000 bytes.
        if (this.mProtoBuf.capacity() - this.mProtoBuf.position() < in.limit()) {
            ByteBuffer build = ByteBuffer.allocate(this.mProtoBuf.position() + in.limit());
            this.mProtoBuf.flip();
            build.put(this.mProtoBuf);
            this.mProtoBuf = build;
        }
        this.mProtoBuf.put(in);
        in.clear();
        while (this.mProtoBuf.position() >= 4) {
            this.mProtoBuf.order(ByteOrder.LITTLE_ENDIAN);
            // The peeked length is taken as the whole packet size, because exactly that many bytes
            // are consumed below. A value below 4 discards the buffer and fails the channel.
            this.mProtoLen = IProtoHelper.peekLength(this.mProtoBuf);
            if (this.mProtoLen < 4) {
                VLDebug.logE("invalid packet length " + this.mProtoLen + " from " + this.mSockAddr + " connId = " + this.mConnId);
                this.mProtoBuf.clear();
                onError();
                return;
            }
            if (this.mProtoBuf.position() < this.mProtoLen) {
                // Too few bytes for this packet: keep the partial data and wait for the next read.
                return;
            }
            if (this.mBytesBuf.length < this.mProtoLen) {
                this.mBytesBuf = new byte[this.mProtoLen];
            }
            this.mProtoBuf.flip();
            this.mProtoBuf.get(this.mBytesBuf, 0, this.mProtoLen);
            // compact moves leftover bytes to the front and restores write mode, so the loop can
            // test for another full packet; for example, 30 buffered bytes holding a 20-byte
            // packet leave 10.
            this.mProtoBuf.compact();
            if (this.mOutBuf.capacity() < this.mProtoLen) {
                this.mOutBuf = ByteBuffer.allocate(this.mProtoLen);
            }
            this.mOutBuf.clear();
            this.mOutBuf.put(this.mBytesBuf, 0, this.mProtoLen);
            this.mOutBuf.flip();
            if (this.mLinkHandler != null) {
                this.mLinkHandler.onData(this.mOutBuf);
            }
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
        // Status 4 makes repeated closes do nothing, so the timer and the selector thread can both
        // fail the channel safely. Each onError call still notifies the handler, though.
        if (this.mStatus != 4) {
            VLDebug.logI("close TCP channel " + this.mSockAddr + " connId = " + this.mConnId);
            try {
                if (this.mChannel != null) {
                    this.mChannel.close();
                }
            } catch (IOException e) {
                VLDebug.logEx(Thread.currentThread(), e);
            }
            stopConnectTimer();
            this.mStatus = 4;
        }
    }

    public boolean sendData(ByteBuffer buffer) {
        // mChannel must already exist, so connect has to be called first; data goes out only once
        // the TCP connect has completed.
        if (!this.mChannel.isConnected()) {
            VLDebug.logI("sendData but not connected " + this.mSockAddr + " connId = " + this.mConnId);
            return false;
        } else if (doSend(buffer) > 0) {
            return true;
        } else {
            return false;
        }
    }
}
