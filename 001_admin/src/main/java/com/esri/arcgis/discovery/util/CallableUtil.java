package com.esri.arcgis.discovery.util;

import java.util.concurrent.Callable;

/**
 * Retries of work that may fail for a while.
 */
public class CallableUtil {

    /**
     * Calls the callable until it returns true, at most maxTimes times, sleeping waitMillis between
     * tries.
     *
     * @throws Exception the callable's own, or one naming the work when the last try still returned false
     */
    public static void retryUntil(int maxTimes, long waitMillis, String description, Callable<Boolean> callable)
            throws Exception {
        for (int i = 1; i <= maxTimes; i++) {
            if (Boolean.TRUE.equals(callable.call())) {
                return;
            }
            if (i < maxTimes) {
                Thread.sleep(waitMillis);
            }
        }
        throw new Exception("Gave up after " + maxTimes + " tries: " + description);
    }
}
