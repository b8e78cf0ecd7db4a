/*
 * Holds one TCP link to a single LBS address and tries that address's ports in random order until
 * one connects or none remain. Results go back to LbsLinkManager. Channel callbacks arrive through
 * ILinkHandler and are re-posted to mCallHandler, so the manager and the data handler run on the
 * thread that first called connect. openLink must run before any other method, because ip, ports
 * and mCallHandler are all set up on that path.
 */
package com.yy.sdk.lbs;

import android.os.Handler;

import com.yy.sdk.network.AbstractChannel;
import com.yy.sdk.network.ILinkHandler;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.yyalbum.netreq.UriTraffics;
import com.yy.yyalbum.vl.VLDebug;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.Vector;

public class LbsLink implements ILinkHandler {
    private Handler mCallHandler;
    private UriDataHandler mDataHandler;
    private AbstractChannel mChannel = null;
    private InetAddress ip = null;


    /**
     * Holds the ports not yet tried. Each attempt removes one, and a successful connect adds it
     * back.
     */
    private Vector<Short> ports = null;
    private short curPort = 0;
    private LbsLinkManager mLinkManager = null;
    private boolean isClosed = false;

    public LbsLink(LbsLinkManager linkManager) {
        mLinkManager = linkManager;
    }

    public void openLink(InetAddress lbsIp, short[] lbsPorts) {
        ip = lbsIp;
        ports = new Vector<>();
        for(short lbsPort:lbsPorts) {
            ports.add(lbsPort);
        }
        connect();
    }

    /**
     * Calling this more than once has no further effect. It still needs openLink to have run
     * first, because the log line reads ip.
     */
    public void closeLink() {
        VLDebug.logD("closeLink " + ip.getHostAddress() + ", isClosed = " + isClosed);
        if(isClosed == false) {
            isClosed = true;
            if (mChannel != null) {
                mChannel.close();
            }
        }
    }

    public  boolean sendData(ByteBuffer bb) {
        if (mChannel != null) {
            UriTraffics.instance().markSend(bb);
            return mChannel.sendData(bb);
        }
        return false;
    }

    public InetAddress getIp(){
        return ip;
    }

    /**
     * Returns false without creating a channel when the link is closed or no untried ports remain.
     * The Handler is created here, so it is bound to the Looper of the calling thread.
     */
    private boolean connect() {
        if(ports.isEmpty()) {
            VLDebug.logW("no ports available " + ip.getHostAddress());
            return false;
        } else if(isClosed) {
            VLDebug.logW("cur link is closed " + ip.getHostAddress());
            return false;
        }



        if(mCallHandler == null)
            mCallHandler = new Handler();

        Random random = new Random(System.currentTimeMillis());
        // For example, if ports is {80, 443} and nextInt(2) returns 1, port 443 is tried and ports
        // becomes {80}.
        int randomPos = random.nextInt(ports.size());
        curPort = ports.get(randomPos);
        ports.remove(randomPos);
        VLDebug.logI("connect to " + ip.getHostAddress() + ",port " + curPort);

        mChannel = AbstractChannel.createTCPChannel(new InetSocketAddress(ip, curPort), null, 5380, this);
        mChannel.connect();
        return true;
    }

    @Override
    public void onConnected() {
        VLDebug.logI("connected to " + ip.getHostAddress() + ",port " + curPort);
        mCallHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isClosed == false) {
                    ports.addElement(curPort);      //恢复地址
                    mLinkManager.onConnected(LbsLink.this);
                }
            }
        });
    }


    @Override
    public void onError() {
        VLDebug.logW("failed to connect " + ip.getHostAddress() + ",port " + curPort);
        mCallHandler.post(new Runnable() {
            @Override
            public void run() {
                // When the manager already reports a connection, there is no retry. Otherwise the
                // next port is tried. The failure reaches the manager only when connect refuses,
                // or when the link is found closed afterwards.
                if(mLinkManager.isConnected()) {
                    mLinkManager.onError(LbsLink.this);
                } else {
                    if (connect()) {
                        if (isClosed) {
                            mLinkManager.onError(LbsLink.this);
                        }
                    } else {
                        mLinkManager.onError(LbsLink.this);
                    }
                }
            }
        });
    }


    public void setUriDataHandler(UriDataHandler handler) {
        mDataHandler = handler;
    }

    @Override
    public void onData(final ByteBuffer bb) {
        // The uri is peeked from the original buffer before it is copied.
        final int uri = IProtoHelper.peekUri(bb);
        UriTraffics.instance().markRecv(uri, bb);
        if (mDataHandler != null) {
            // The bytes are copied into a new little-endian buffer for the posted handler. bb is
            // rewound afterwards, so its position ends at 0.
            final ByteBuffer data = ByteBuffer.allocate(bb.limit());
            data.order(ByteOrder.LITTLE_ENDIAN);
            bb.rewind();
            data.put(bb);
            bb.rewind();
            data.flip();

            mCallHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDataHandler.onData(uri, data, true);
                }
            });

        } else {
            VLDebug.logW("LbsLink.onData UriDataHandler not found for uri=" + uri);
        }
    }
}
