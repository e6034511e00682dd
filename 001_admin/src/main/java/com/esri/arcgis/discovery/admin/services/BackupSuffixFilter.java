/*
 * Accepts any entry, file or directory, whose name contains a fixed suffix at a position after the
 * first character. Unlike the candidate filter, it consults no map and holds no manager.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;

final class BackupSuffixFilter implements FileFilter {

    public boolean accept(File file) {
        // lastIndexOf returns -1 when the suffix is absent and 0 when it sits only at the start of
        // the name, and the > 0 test rejects both.
        return file.getName().lastIndexOf(suffix) > 0;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Uses the same position-keyed XOR as the other filters but with its own five keys, chosen
        // by index modulo 5, and interns the result.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Resolved once at class load and shared by every accept call.
     */
    private static final String suffix = decode("");
}
