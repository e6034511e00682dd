/*
 * Wraps one AES key for both directions. The constructor hashes the key text once, then encrypt
 * and decrypt both pass their IV and bytes to run, which builds a new Cipher on every call, so an
 * instance holds no cipher state between calls. decrypt expects the layout that encrypt writes:
 * the IV first, then the sealed bytes.
 */
package com.esri.arcgis.discovery.security;

import com.esri.arcgis.discovery.util.Args;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (GCM) encryption under a key derived from a given text (its SHA-256 digest). Encrypted text
 * is URL-safe Base64 of a fresh random IV followed by the sealed bytes.
 */
public class AESCryptographer {

    /**
     * GCM appends a 128-bit (16-byte) tag, so the sealed output is always 16 bytes longer than the
     * plain bytes.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    private final SecretKeySpec key;

    public AESCryptographer(String key) {
        Args.checkForNull(key);
        try {
            // Key text of any length, generated or not, becomes a 32-byte digest, so the cipher
            // always runs AES-256.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new random key (256 bits) as text. */
    public static String generateKey() {
        // 32 bytes encode to 43 characters without padding.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public String encrypt(String text) throws UnsupportedEncodingException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] sealed = run(Cipher.ENCRYPT_MODE, iv, text.getBytes("UTF-8"));
        // Example: "hello" is 5 bytes and seals to 21, so out is 12 + 21 = 33 bytes, which encode
        // as 44 characters.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }

    /** @throws IllegalArgumentException if the text was not encrypted under this key */
    public String decrypt(String text) throws UnsupportedEncodingException {
        // Text that is not valid URL-safe Base64 throws IllegalArgumentException here.
        byte[] in = Base64.getUrlDecoder().decode(text);
        if (in.length < IV_LENGTH) {
            throw new IllegalArgumentException("Not an encrypted text.");
        }
        // Input of 12 to 27 bytes passes the length check but lacks a full tag. doFinal then
        // fails, and run turns that into IllegalArgumentException, as it does for a wrong key or
        // altered bytes.
        byte[] plain = run(Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_LENGTH), Arrays.copyOfRange(in, IV_LENGTH, in.length));
        return new String(plain, "UTF-8");
    }

    private byte[] run(int mode, byte[] iv, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
