package cn.jiguang.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES text encoding: the key is derived from the given key string, a random IV leads the Base64
 * text. Both directions give null on failure.
 */
public final class StringCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;

    public static String encrypt(String plain, String key) {
        try {
            byte[] iv = new byte[IV_SIZE];
            // A fresh random IV on every call, so the same text encrypts differently each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The output is the 16-byte IV followed by the cipher text. For example, 5 plain bytes
            // pad to 16, giving 32 bytes before Base64.
            byte[] out = Arrays.copyOf(iv, IV_SIZE + body.length);
            System.arraycopy(body, 0, out, IV_SIZE, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String decrypt(String text, String key) {
        try {
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 decoded bytes are the IV. Shorter input or a wrong key throws, which
            // yields null.
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(key), new IvParameterSpec(data, 0, IV_SIZE));
            return new String(cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }

    private static SecretKeySpec deriveKey(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // AES-128 key: only the first 16 of the 32 SHA-256 bytes are used, so encrypt and decrypt
        // must pass the same key string.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
