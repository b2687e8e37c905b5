/*
 * Wraps an LruCache so each entry can carry an absolute expiry time in epoch milliseconds, where 0
 * means it never expires. Expired entries are removed only when get finds them.
 */
package com.welbelor.util;

import android.support.v4.util.LruCache;

import com.welbelor.core.Application;

public class ExpiringLruCache<K, V> {
    private static final boolean DEBUG = false;
    private static final String TAG = Application.TAG("ExpLruCache >>");
    
    private final LruCache<K, CacheEntry> lruCache;
    
    public ExpiringLruCache(int maxSize) {
        // Without a sizeOf override, LruCache counts each entry as one, so maxSize is an entry
        // count.
        lruCache = new LruCache<K, CacheEntry>(maxSize);
    }
    
    public V get(K key) {
        V value = null;
        
        if(key != null) {
            CacheEntry entry = lruCache.get(key);
            if(entry != null) {
                // An entry that expires at exactly the current millisecond is still returned.
                if(entry.expireAt > 0
                        && entry.expireAt < System.currentTimeMillis()) {
                    lruCache.remove(key); // delete expired entry
                }
                else {
                    value = entry.value;
                }
            }
        }
        
        return value;
    }
    
    public void put(K key, V value, long expireAt) {
        // Null keys and values are ignored, since LruCache rejects them.
        if(key == null || value == null)
            return;
        CacheEntry entry = new CacheEntry();
        entry.expireAt = expireAt;
        entry.value = value;
        lruCache.put(key, entry);
    }
    
    public void put(K key, V value) {
        put(key, value, 0);
    }
    
    public LruCache<K, CacheEntry> getLruCache() {
        return lruCache;
    }

    public class CacheEntry {
        long expireAt = 0;
        V value;
    }
}
