/*
 * Selects files for a backup scan. A file passes when its name contains a fixed suffix somewhere
 * after the first character and its path has no non-null value in the supplied map. The map is
 * kept by reference, so entries the caller adds later change what later calls accept.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

class BackupCandidateFilter implements FileFilter {

    final ServiceManager manager;

    /**
     * Keyed by file path. A non-null value for a path excludes that file from acceptance.
     */
    final Map dsmap;

    BackupCandidateFilter(ServiceManager manager, Map dsmap) {
        this.manager = manager;
        this.dsmap = dsmap;
    }

    public boolean accept(File file) {
        // lastIndexOf is -1 when the suffix is absent and 0 when it appears only at the start, and
        // the > 0 test rejects both. A path mapped to null passes just like an absent path.
        return (file.getName().lastIndexOf(suffix) > 0) && (this.dsmap.get(file.getPath()) == null);
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each character is XORed with one of five fixed keys chosen by its index modulo 5, so the
        // key pattern repeats every five characters. XOR is its own inverse, and the result is
        // interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Computed once at class load and reused by accept for every file.
     */
    private static final String suffix = decode("");
}
