/*
 * Supplies threads to an executor. Every thread it creates is a daemon, so these threads do not
 * keep the JVM alive, and every thread gets the same fixed name.
 */
package com.esri.arcgis.discovery.admin.services;

import java.util.concurrent.ThreadFactory;

class DaemonThreadFactory implements ThreadFactory {
    final ServiceManager manager;

    DaemonThreadFactory(ServiceManager manager) {
        this.manager = manager;
    }

    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Daemon status has to be set before the thread starts, which is why it is set here,
        // before the thread is returned to the executor. It lets the JVM exit while these threads
        // are still running.
        thread.setDaemon(true);
        // Every thread receives this one name, so thread names do not tell the factory's threads
        // apart.
        thread.setName(threadName);
        return thread;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // XORs each character with one of five keys picked by index modulo 5; applying the same
        // routine again restores the input. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Decoded once at class load and reused for every thread the factory creates.
     */
    private static final String threadName = decode("");
}
