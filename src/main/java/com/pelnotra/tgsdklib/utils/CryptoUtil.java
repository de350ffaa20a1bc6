package com.pelnotra.tgsdklib.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5 request token, and the AES cipher of ad requests and replies: the 16 MD5 bytes of the key
 * string as key, ECB with PKCS5 padding, Base64 text without line breaks.
 */
public class CryptoUtil {
    private static byte[] md5(String text) throws Exception {
        // UTF-8 fixes the bytes, so the digest does not depend on the default charset.
        return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
    }

    /** Lowercase hex MD5 of the UTF-8 text. */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : md5(text)) {
                // & 0xff stops negative bytes printing as ffffff80; each byte gives two digits, 32
                // in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Reached only if MD5 or UTF-8 were missing, and every Java platform must provide
            // both.
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The MD5 of the key string is always 16 bytes, an AES-128 key, whatever the string's
        // length.
        cipher.init(mode, new SecretKeySpec(md5(key), "AES"));
        return cipher;
    }

    public static String encrypt(String text, String key) {
        try {
            // NO_WRAP gives a single line with no trailing newline, matching decrypt's NO_WRAP.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text; "" when text is not such a cipher for this key. */
    public static String decrypt(String text, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            // Bad Base64, a wrong key and bad padding all yield "", never an exception.
            return "";
        }
    }
}
