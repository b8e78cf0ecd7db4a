/*
 * Encrypts and decrypts byte arrays for the user data files with AES in CBC mode with PKCS5
 * padding. encrypt always uses KEY_BYTES and IV_BYTES. decrypt first tries that key and, if it
 * fails, retries with a key made by XORing the device IMEI into KEY_BYTES. Both return null
 * instead of throwing when the cipher reports an error, and the callers treat null as failure.
 */
package com.yy.sdk.udata;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.yy.sdk.util.DeviceInfo;
import com.yy.yyalbum.vl.VLDebug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SDKCipher {
    /**
     * Sixteen bytes, so SecretKeySpec yields an AES-128 key; compose keeps this length for the
     * derived key.
     */
    private static final byte[] KEY_BYTES = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * CBC needs a 16-byte IV, the AES block size; the same IV serves both keys.
     */
    private static final byte[] IV_BYTES = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0X00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0X00
    };

    /**
     * Falls back to plain KEY_BYTES when the device has no phone radio or reports no IMEI, so on
     * such devices the derived key equals the one encrypt uses.
     */
    private static byte[] genKeyBytes(Context context) {
        int phoneType = DeviceInfo.phoneType(context);
        String imei = DeviceInfo.imei(context);
        byte[] bytes;
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            bytes = KEY_BYTES;
        } else if (TextUtils.isEmpty(imei)) {
            VLDebug.logE("## no imei though phone type=" + phoneType);
            bytes = KEY_BYTES;
        } else {
            bytes = compose(KEY_BYTES, imei.getBytes());
        }

        return bytes;
    }

    /**
     * XORs second into first byte by byte; the result always has first's length, bytes of second
     * past that length are ignored, and missing ones count as 0, so first's byte is kept. With a
     * 16-byte first and a 15-character IMEI, positions 0 to 14 are XORed and position 15 is copied
     * unchanged.
     */
    private static byte[] compose(byte[] first, byte [] second) {
        byte[] output = new byte[first.length];
        for (int i = 0; i < first.length; ++i) {
            byte value = (byte)first[i];
            byte second_value = (i < second.length) ? (byte)second[i] : 0;
            output[i] = (byte)(value ^ second_value);
        }

        return output;
    }

    /**
     * Returns null on any of the caught cipher exceptions; the key does not depend on the device.
     */
    public static byte[] encrypt(Context context, byte[] input) {
        byte[] output = null;

        SecretKeySpec key = new SecretKeySpec(KEY_BYTES, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(IV_BYTES);
        try {
            Cipher cp = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cp.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            // PKCS5 padding rounds up to the next multiple of 16 bytes: a 20-byte input gives 32
            // bytes, and an empty input gives 16.
            output = cp.doFinal(input);
        } catch (NoSuchAlgorithmException e) {
            VLDebug.logE("sdk cipher.encrypt failed", e);
        } catch (NoSuchPaddingException e) {
            VLDebug.logE("sdk cipher.encrypt failed", e);
        } catch (InvalidKeyException e) {
            VLDebug.logE("sdk cipher.encrypt failed", e);
        } catch (InvalidAlgorithmParameterException e) {
            VLDebug.logE("sdk cipher.encrypt failed", e);
        } catch (IllegalBlockSizeException e) {
            VLDebug.logE("sdk cipher.encrypt failed", e);
        } catch (BadPaddingException e) {
            VLDebug.logE("sdk cipher.encrypt failed", e);
        }

        return output;
    }

    public static byte[] decrypt(Context context, byte[] input) {
        byte[] output = null;

        SecretKeySpec key = new SecretKeySpec(KEY_BYTES, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(IV_BYTES);
        try {
            Cipher cp = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cp.init(Cipher.DECRYPT_MODE, key, ivSpec);
            // On success the first key's result is returned at once and the fallback is skipped.
            output = cp.doFinal(input);
            return output;
        } catch (InvalidKeyException e) {
            VLDebug.logE("sdk cipher.decrypt failed", e);
        } catch (InvalidAlgorithmParameterException e) {
            VLDebug.logE("sdk cipher.decrypt failed", e);
        } catch (NoSuchAlgorithmException e) {
            VLDebug.logE("sdk cipher.decrypt failed", e);
        } catch (NoSuchPaddingException e) {
            VLDebug.logE("sdk cipher.decrypt failed", e);
        } catch (IllegalBlockSizeException e) {
            VLDebug.logE("sdk cipher.decrypt failed", e);
        } catch (BadPaddingException e) {
            // A wrong key normally shows up as this padding error, which sends control to the
            // fallback below.
            VLDebug.logE("sdk cipher.decrypt failed", e);
        }

        // fall back to the device-derived key
        key = new SecretKeySpec(genKeyBytes(context), "AES");
        try {
            Cipher cp = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cp.init(Cipher.DECRYPT_MODE, key, ivSpec);
            output = cp.doFinal(input);
        } catch (InvalidKeyException e) {
            VLDebug.logE("sdk cipher.decrypt failed", e);
        } catch (InvalidAlgorithmParameterException e) {
            VLDebug.logE("sdk cipher.decrypt failed", e);
        } catch (NoSuchAlgorithmException e) {
            VLDebug.logE("sdk cipher.decrypt failed", e);
        } catch (NoSuchPaddingException e) {
            VLDebug.logE("sdk cipher.decrypt failed", e);
        } catch (IllegalBlockSizeException e) {
            VLDebug.logE("sdk cipher.decrypt failed", e);
        } catch (BadPaddingException e) {
            VLDebug.logE("sdk cipher.decrypt failed", e);
        }

        // Null here means both keys failed; the callers then delete the file.
        return output;
    }
}
