/*
 * Accepts only directories whose names end with a fixed suffix. Plain files are rejected even when
 * their names match.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;

class DirectorySuffixFilter implements FileFilter {

    final ServiceManager manager;

    DirectorySuffixFilter(ServiceManager manager) {
        this.manager = manager;
    }

    public boolean accept(File file) {
        // isDirectory is tested first and short-circuits, so the name test runs only for
        // directories. Unlike the lastIndexOf test in the backup filters, endsWith requires the
        // suffix to sit at the very end of the name.
        return (file.isDirectory()) && (file.getName().endsWith(suffix));
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys selected by its index modulo 5, and the
        // decoded result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Resolved once when the class loads and shared by every accept call.
     */
    private static final String suffix = decode("");
}
