/*
 * Turns a string into one Base64 line and back. encrypt draws a fresh 16-byte IV, encrypts the
 * UTF-8 bytes and puts the IV in front; decrypt splits that prefix off again. Both derive the same
 * key from a fixed string on each call, so text encrypted in one run decrypts in any other.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the cached copy of a mail body on the device: AES-128/CBC/PKCS5 with a random IV put in
 * front of the cipher text, the whole as one line of Base64.
 */
public class AESHelper {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SOURCE = "qmail-client-mail-content-cache";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec key() throws Exception {
        // The key is the first 16 bytes of the SHA-256 digest, which selects AES-128.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String encrypt(String plainText) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        // Example: a 5-byte text pads to one 16-byte block, so out holds 32 bytes and the Base64
        // line has 44 characters. Equal inputs still give different output because the IV is
        // random.
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String encryptedText) throws Exception {
        // Surrounding whitespace is trimmed first. Input that decodes to fewer than 16 bytes
        // throws, and so does a remainder that is not whole blocks with valid padding.
        byte[] data = Base64.getDecoder().decode(encryptedText.trim());
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
