/*
 * Runs AES encryption or decryption through one helper, and makes salted SHA-256 digests as
 * lowercase hex in ASCII bytes.
 */
package com.m2.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化とハッシュ。
 */
public final class CipherUtil {

    private static final String AES = "AES/ECB/PKCS5Padding";

    private CipherUtil() {
    }

    public static byte[] encryptAes(byte[] data, byte[] key) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decryptAes(byte[] data, byte[] key) throws Exception {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * A new Cipher is built on each call; init throws InvalidKeyException unless the key is 16, 24
     * or 32 bytes long.
     */
    private static byte[] aes(int mode, byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /**
     * ソルト付き SHA-256 ハッシュを16進文字列のバイト列で返します。
     */
    public static byte[] genHash(String value, String salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The salt goes before the value, and both are hashed as UTF-8.
            byte[] digest = md.digest((salt + value).getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x prints a negative byte as unsigned, so each of the 32 digest bytes gives
                // two digits, 64 bytes in all.
                hex.append(String.format("%02x", b));
            }
            return hex.toString().getBytes(Charset.forName("US-ASCII"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
