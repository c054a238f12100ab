/* Stand-in for the vendor library's CryptUtils (key derivation and text encryption). */
package com.lorvivik.modulotech.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Hex SHA-256 of the text. */
    public static String createKey(String text) {
        return hex(sha256(text));
    }

    /** A random base key (32 hex digits). */
    public static String generateBaseKey() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** AES (key from the key text) with a random IV in front; Base64 text. */
    public static String encrypt(String key, String plain) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or null when the cipher text is not one made with this key. */
    public static String decrypt(String key, String cipherText) {
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            byte[] data = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(sha256(key), 16), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
