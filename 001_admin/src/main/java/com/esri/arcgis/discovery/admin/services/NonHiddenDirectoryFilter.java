/*
 * Accepts directories whose names do not begin with a fixed prefix. Plain files are always
 * rejected, whatever their names.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;

class NonHiddenDirectoryFilter implements FileFilter {

    final ServiceManager manager;

    NonHiddenDirectoryFilter(ServiceManager manager) {
        this.manager = manager;
    }

    public boolean accept(File file) {
        // startsWith checks only the start of the name, so a directory name that contains the
        // prefix further along still passes.
        return (file.isDirectory()) && (!file.getName().startsWith(hiddenPrefix));
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Uses the same scheme as the other filters: each character is XORed with one of five keys
        // chosen by index modulo 5, then the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Computed once at class load rather than on each accept call.
     */
    private static final String hiddenPrefix = decode("");
}
