/*
 * Filters directory listings down to names that begin with one stored fragment and end with
 * another. The owning ExtensionManager is kept in a field set at construction.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FilenameFilter;

class ExtensionFileFilter implements FilenameFilter {

    final ExtensionManager owner;
    private final static String[] nameParts = { unscramble(""), unscramble("") };

    // Stored strings are XOR-scrambled with a repeating five-value key.
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ExtensionFileFilter(ExtensionManager owner) {
        super();
        this.owner = owner;
    }

    /**
     * The directory argument is ignored; a name is accepted only when it has both the stored
     * prefix and the stored suffix.
     */
    public boolean accept(File file, String fileName) {
        if (fileName.startsWith(nameParts[1]) && fileName.endsWith(nameParts[0]))
            return true;
        return false;
    }
}
