// Stand-in for the app's servers: one TCP connection to the stand-in server (LBS or linkd). It
// answers the client's plaintext PExchangeKey (uri 4356) with a 16-byte session key encrypted
// under the client's RSA key (RSA/ECB/PKCS1Padding) in a plaintext 5380 packet, then reads and
// writes RC4 (one continuous keystream per direction, both keyed with the session key) and frames
// the 10-byte little-endian header: u32 length (header included), u32 uri, u16 res.
package stubserver;

import com.yy.sdk.proto.IProtoHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Conn implements Runnable {
    private final StubServer mSrv;
    private final Socket mSock;
    private DataInputStream mIn;
    private OutputStream mOut;
    private Cipher mDec;
    private Cipher mEnc;
    /** The uid that passed prepare-login, and the uid logged in to linkd on this connection. */
    int preparedUid;
    int uid;
    /** How many offline messages the last fetch handed out, dropped when the client acks. */
    int offlineSent;

    Conn(StubServer srv, Socket sock) {
        mSrv = srv;
        mSock = sock;
    }

    public void run() {
        try {
            mIn = new DataInputStream(mSock.getInputStream());
            mOut = mSock.getOutputStream();
            ByteBuffer hello = read();
            if (hello.getInt(4) != IProtoHelper.PExchangeKeyURI) {
                return;
            }
            BigInteger e = new BigInteger(1, Wire.bytes(hello));
            BigInteger n = new BigInteger(1, Wire.bytes(hello));
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e)));
            ByteBuffer b = Wire.body();
            IProtoHelper.marshall(b, rsa.doFinal(key));
            write(Wire.pkt(b, IProtoHelper.PExchangeKeyResURI));
            mDec = rc4(Cipher.DECRYPT_MODE, key);
            mEnc = rc4(Cipher.ENCRYPT_MODE, key);
            while (true) {
                mSrv.dispatch(this, read());
            }
        } catch (IOException e) {
            // closed by the client
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
            mSrv.closed(this);
        }
    }

    private static Cipher rc4(int mode, byte[] key) throws Exception {
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(mode, new SecretKeySpec(key, "ARCFOUR"));
        return c;
    }

    /** One whole packet, LE, positioned after the header. */
    private ByteBuffer read() throws IOException {
        byte[] head = readRaw(10);
        int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (len < 10 || len > (1 << 22)) {
            throw new IOException("bad packet length " + len);
        }
        byte[] all = new byte[len];
        System.arraycopy(head, 0, all, 0, 10);
        System.arraycopy(readRaw(len - 10), 0, all, 10, len - 10);
        ByteBuffer p = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        p.position(10);
        return p;
    }

    private byte[] readRaw(int n) throws IOException {
        byte[] b = new byte[n];
        mIn.readFully(b);
        return mDec == null || n == 0 ? b : mDec.update(b);
    }

    private synchronized void write(ByteBuffer pkt) throws IOException {
        byte[] b = new byte[pkt.remaining()];
        pkt.duplicate().get(b);
        mOut.write(mEnc == null ? b : mEnc.update(b));
        mOut.flush();
    }

    /** Sends a whole packet (header included, position 0); a failed write closes the link. */
    void send(ByteBuffer pkt) {
        try {
            write(pkt);
        } catch (IOException e) {
            close();
        }
    }

    void close() {
        try {
            mSock.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
