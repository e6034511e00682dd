package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.util.Map;

/**
 * Helpers of the identity stores: secrets kept in their properties are encrypted under this machine's key.
 */
public class Util {

    /** Replaces the value under the key, if there is one, with its encrypted form. */
    public static void encryptKey(Map<String, String> props, String key, Cryptographer cryptographer)
            throws AGSSecurityException {
        String value = props.get(key);
        if (value == null)
            return;
        try {
            props.put(key, cryptographer.encrypt(value));
        } catch (RuntimeException e) {
            throw new AGSSecurityException(e);
        }
    }

    /** Replaces the value under the key, if there is one, with its decrypted form. */
    public static void decryptKey(Map<String, String> props, String key, Cryptographer cryptographer)
            throws AGSSecurityException {
        String value = props.get(key);
        if (value == null)
            return;
        try {
            props.put(key, cryptographer.decrypt(value));
        } catch (RuntimeException e) {
            throw new AGSSecurityException(e);
        }
    }
}
