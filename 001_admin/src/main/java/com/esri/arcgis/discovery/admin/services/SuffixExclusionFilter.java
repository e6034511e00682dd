/*
 * Passes everything except regular files whose names end with a fixed suffix. Directories pass
 * whatever their names.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;

class SuffixExclusionFilter implements FileFilter {

    final ServiceManager manager;

    SuffixExclusionFilter(ServiceManager manager) {
        this.manager = manager;
    }

    public boolean accept(File file) {
        // !isFile is true for directories and for paths that do not exist, so those pass without
        // the name check. A regular file passes only when its name does not end with the suffix.
        return (!file.isFile()) || (!file.getName().endsWith(fileSuffix));
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its index modulo 5, and the
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Decoded once at class load and used by accept for every regular file it checks.
     */
    private static final String fileSuffix = decode("");
}
