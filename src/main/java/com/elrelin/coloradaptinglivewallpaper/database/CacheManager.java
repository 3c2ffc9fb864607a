/*
 * Holds one map for the whole process behind a synchronized wrapper, so each single get, put or
 * containsKey call is atomic across threads. A containsKey followed by get is not atomic, and
 * another thread may change the entry between the two calls. Because values may be null,
 * containsKey is the only way to tell a stored null from a missing key.
 */
package com.elrelin.coloradaptinglivewallpaper.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide in-memory cache. Keys are CashKey values or plain strings; values may be null. It
 * is emptied only when the process ends.
 */
public final class CacheManager {

    private static final CacheManager instance = new CacheManager();

    private final Map<Object, Object> values = Collections.synchronizedMap(new HashMap<Object, Object>());

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return instance;
    }

    /**
     * Returns null when nothing is stored under key.
     */
    public Object get(Object key) {
        return values.get(key);
    }

    public String getStringValue(Object key) {
        // The cast is unchecked, so a non-String value stored under key throws ClassCastException.
        return (String) values.get(key);
    }

    /**
     * Replaces any value stored under key.
     */
    public void put(Object key, Object value) {
        values.put(key, value);
    }

    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }
}
