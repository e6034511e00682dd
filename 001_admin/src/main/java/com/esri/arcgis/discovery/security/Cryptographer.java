package com.esri.arcgis.discovery.security;

import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;

/**
 * Encrypts the secrets this machine keeps (such as a configuration store's connection secret) with
 * AES under the machine's own key. The key is kept in a file in the etc folder and created on first
 * use.
 */
public class Cryptographer {

    static final String KEY_FILE = "machine.key";
    /** Marks a value that {@link #encryptWithPrefix} encrypted. */
    public static final String ENCRYPTED_PREFIX = "{crypt}";

    public String encrypt(String text) {
        try {
            return machineCryptographer().encrypt(text);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @throws IllegalArgumentException if the text was not encrypted under this machine's key */
    public String decrypt(String text) {
        try {
            return machineCryptographer().decrypt(text);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text encrypted, marked with {@value #ENCRYPTED_PREFIX}. */
    public String encryptWithPrefix(String text) {
        return ENCRYPTED_PREFIX + encrypt(text);
    }

    /** A value marked with {@value #ENCRYPTED_PREFIX} decrypted; any other value as it is. */
    public String decryptWithPrefix(String text) {
        return text.startsWith(ENCRYPTED_PREFIX) ? decrypt(text.substring(ENCRYPTED_PREFIX.length())) : text;
    }

    private static synchronized AESCryptographer machineCryptographer() {
        String keyFile = new File(PathFinder.getEtcDir(true), KEY_FILE).getPath();
        try {
            if (!new File(keyFile).exists()) {
                FileUtil.writeStringToFile(keyFile, AESCryptographer.generateKey(), true);
            }
            return new AESCryptographer(FileUtil.readFileAsString(keyFile));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
