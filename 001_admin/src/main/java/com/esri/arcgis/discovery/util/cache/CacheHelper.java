package com.esri.arcgis.discovery.util.cache;

import java.util.concurrent.Callable;

/**
 * Reads values through a cache: a value not cached yet is loaded and kept.
 */
public class CacheHelper {

    private final InMemoryCache cache;

    public CacheHelper(InMemoryCache cache) {
        this.cache = cache;
    }

    public InMemoryCache getCache() {
        return cache;
    }

    /** The value cached under the key; else the loader's, which is cached unless it is null. */
    public <T> Object passThruCache(String key, Callable<T> loader) throws Exception {
        Object value = cache.get(key);
        if (value == null) {
            value = loader.call();
            if (value != null) {
                cache.put(key, value);
            }
        }
        return value;
    }
}
