/*
 * Adds optional RC4 encryption to a channel, with the session key obtained through an RSA key
 * exchange. A nonzero key argument turns this on: getRC4Key generates an RSA key pair and sends
 * its public exponent and modulus in a PExchangeKey, and readRC4Key checks the reply, RSA-decrypts
 * the session key and installs it in the RC4Crypt. Subclasses drive the order: getRC4Key after
 * connecting, readRC4Key on the first data received, then encrypt and decrypt for traffic. The
 * CONN_ constants name the status values the subclasses step through.
 */
package com.yy.sdk.network;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.PExchangeKey;
import com.yy.sdk.proto.PExchangeKeyRes;
import com.yy.sdk.proto.ProtoRSA;
import com.yy.sdk.proto.RC4Crypt;
import com.yy.yyalbum.vl.VLDebug;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public abstract class ChannelBase extends AbstractChannel {
    protected static final int CONN_CLOSE = 4;
    protected static final int CONN_CONNECTING = 1;
    protected static final int CONN_EXCHANGE_KEY = 2;
    protected static final int CONN_INIT = 0;
    protected static final int CONN_RECV_DATA = 3;
    private RC4Crypt mCrypt = null;
    private int mExchangeKeyUriReq;
    private int mExchangeKeyUriRes;
    private ProtoRSA rsa = null;

    protected abstract int doSend(ByteBuffer byteBuffer);

    /**
     * key is the uri expected on the exchange reply. Zero leaves mCrypt null, which makes
     * needCrypt false and turns encrypt and decrypt into no-ops, while the request uri is always
     * the fixed value.
     */
    public ChannelBase(InetSocketAddress server, int key, ILinkHandler clientHandler) {
        super(server, clientHandler);
        if (key != 0) {
            this.mCrypt = new RC4Crypt();
            this.mExchangeKeyUriReq = 4356;
            this.mExchangeKeyUriRes = key;
        }
    }

    protected boolean needCrypt() {
        if (this.mCrypt != null) {
            return true;
        }
        return false;
    }

    protected boolean getRC4Key() {
        boolean result = true;
        VLDebug.logI("Exchange key with server " + this.mSockAddr.toString());
        // Makes up to five attempts to generate the RSA pair; an exception on one attempt is
        // logged and the next attempt runs.
        for (int i = 0; i < 5; i++) {
            try {
                this.rsa = ProtoRSA.generate();
            } catch (Exception e) {
                VLDebug.logW("ProtoRSA.generate fail", e);
            }
            if (this.rsa != null) {
                break;
            }
        }
        if (this.rsa == null) {
            VLDebug.logE("ProtoRSA.generate fail finally");
            result = false;
        } else {
            PExchangeKey exchangeKey = new PExchangeKey(this.mExchangeKeyUriReq, this.rsa.getPublicKey().getPublicExponent().toByteArray(), this.rsa.getPublicKey().getModulus().toByteArray());
            // The pair stays in rsa because readRC4Key needs its private half to decrypt the
            // session key. The message goes out through the subclass's doSend.
            doSend(IProtoHelper.protoToByteBuffer(exchangeKey.uri, exchangeKey));
        }
        return result;
    }

    protected boolean readRC4Key(ByteBuffer buffer) {
        // The reply must carry the expected response uri, and its header length must equal the
        // whole buffer. A short read, or a reply merged with other data, is therefore rejected.
        if (IProtoHelper.peekUri(buffer) != this.mExchangeKeyUriRes || IProtoHelper.peekLength(buffer) != buffer.limit()) {
            VLDebug.logE("rc4key from media server is not valid");
            return false;
        }
        PExchangeKeyRes pExchangeKeyRes = new PExchangeKeyRes();
        IProtoHelper.skipHeader(buffer);
        try {
            pExchangeKeyRes.unmarshall(buffer);
            if (pExchangeKeyRes.encSessionKey.length <= 0) {
                VLDebug.logE("rc4key from media server is not valid");
                return false;
            }
            // A null result from RSA decryption is treated as a bad key, and the key is not set.
            byte[] rc4key = this.rsa.decryptData(pExchangeKeyRes.encSessionKey);
            if (rc4key == null) {
                VLDebug.logE("rc4key from media server is not valid");
                return false;
            }
            this.mCrypt.setKey(rc4key);
            VLDebug.logI("Exchange key Succeed");
            return true;
        } catch (InvalidProtocolData e) {
            e.printStackTrace();
            return false;
        }
    }

    protected ByteBuffer encrypt(ByteBuffer in) {
        if (this.mCrypt != null) {
            in = this.mCrypt.encrypt(in);
        }
        return in;
    }

    /**
     * Returns false when no crypt is configured. The subclasses ignore this result.
     */
    protected boolean decrypt(ByteBuffer in) {
        if (this.mCrypt != null) {
            return this.mCrypt.decrypt(in);
        }
        return false;
    }
}
