package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.io.UnsupportedEncodingException;

/**
 * Encrypts the secrets that services keep in their configuration: with AES under the site's key
 * (so that every machine of the site can read them), or under this machine's own key.
 */
public class KeyUtil {

    /** Encrypts the text under the site's key when siteKey is set, else under this machine's key. */
    public static String encryptKey(String text, boolean siteKey) throws AdminException {
        if (!siteKey) {
            return new Cryptographer().encrypt(text);
        }
        try {
            return siteCryptographer().encrypt(text);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decrypts text encrypted under the site's key. */
    public static String decryptKey(String text) throws AdminException {
        try {
            return siteCryptographer().decrypt(text);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AESCryptographer siteCryptographer() throws AdminException {
        ConfigStore store = SiteManager.getInstance().getConfigStore();
        if (store == null) {
            throw new AdminException(AgsadminLogCode.SITE_NOT_READY);
        }
        return new AESCryptographer(store.getSiteKey());
    }
}
