/*
 * Plays the server's side of ChannelBase's key exchange by hand: reads the RSA public key from the
 * client's PExchangeKey, encrypts a 16-byte session key with it and hands the framed
 * PExchangeKeyRes to readRC4Key. An EncryptCipher with the same key then checks RC4 both ways,
 * across packets and across split reads.
 */
package com.yy.sdk.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.sdk.linkd.proto.PCS_PingImLinkd;
import com.yy.sdk.proto.EncryptCipher;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.PExchangeKey;
import com.yy.sdk.proto.PExchangeKeyRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/** The exchange and RC4 as ChannelBase runs them, with the server's side done by hand. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KeyExchangeTest {
    /**
     * connect, close and sendData open no socket; sendData goes through doSend, which keeps the
     * encrypted buffer in sent.
     */
    static class Channel extends ChannelBase {
        ByteBuffer sent;

        Channel() {
            // The address is never dialled; 5380 is also the uri the test frames the key reply
            // under.
            super(new InetSocketAddress("127.0.0.1", 1), 5380, null);
        }

        protected int doSend(ByteBuffer out) {
            sent = encrypt(out); // as TCPChannel.doSend
            return sent.limit();
        }

        public boolean connect() {
            return true;
        }

        public void close() {
        }

        public boolean sendData(ByteBuffer buffer) {
            return doSend(buffer) > 0;
        }
    }

    private static byte[] bytes(ByteBuffer b) {
        // Copies only position to limit, which relies on an array-backed buffer with offset zero.
        return Arrays.copyOfRange(b.array(), b.position(), b.limit());
    }

    @Test
    public void sessionKeyFromTheExchangeRunsRc4BothWays() throws Exception {
        Channel client = new Channel();
        assertTrue(client.getRC4Key());
        ByteBuffer req = client.sent; // plain text
        // The request went out unencrypted, so its header can be read directly.
        assertEquals(4356, IProtoHelper.peekUri(req));
        IProtoHelper.skipHeader(req);
        PExchangeKey pub = new PExchangeKey(0, null, null);
        pub.unmarshall(req);

        byte[] session = "0123456789abcdef".getBytes();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // BigInteger(1, ...) reads the bytes as an unsigned magnitude, so a modulus with its top
        // bit set stays positive.
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, pub.modulus), new BigInteger(1, pub.publicExponent))));
        PExchangeKeyRes res = new PExchangeKeyRes();
        res.encSessionKey = rsa.doFinal(session);
        assertTrue(client.readRC4Key(IProtoHelper.protoToByteBuffer(5380, res)));
        EncryptCipher server = new EncryptCipher(session);

        // Client to server: each packet continues one keystream.
        for (int i = 0; i < 2; i++) {
            // An identical, separately built packet supplies the plaintext, since the sent one
            // passes through encrypt.
            byte[] plain = bytes(IProtoHelper.protoToByteBuffer(791, new PCS_PingImLinkd()));
            client.sendData(IProtoHelper.protoToByteBuffer(791, new PCS_PingImLinkd()));
            byte[] wire = bytes(client.sent);
            assertFalse(Arrays.equals(plain, wire));
            // On the second pass this only matches if both sides carry the keystream on from the
            // first packet.
            server.decrypt(wire);
            assertArrayEquals(plain, wire);
        }

        // Server to client: the stream decrypts whatever the chunks the reads return.
        byte[] plain = new byte[40];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) i;
        }
        byte[] wire = plain.clone();
        server.encrypt(wire);
        ByteBuffer got = ByteBuffer.allocate(40);
        // Reads of 7 and 33 bytes; the second decrypts correctly only if decrypt resumes the
        // keystream at byte 7.
        for (int[] chunk : new int[][] {{0, 7}, {7, 40}}) {
            ByteBuffer read = ByteBuffer.wrap(Arrays.copyOfRange(wire, chunk[0], chunk[1]));
            assertTrue(client.decrypt(read));
            got.put(read);
        }
        assertArrayEquals(plain, got.array());
    }
}
