/*
 * Caches values in an access-ordered map of fixed capacity. Each entry pushed out of that map
 * moves into a second map as a SoftReference, where the garbage collector may reclaim it. get
 * looks in the hard map first and falls back to the soft map, and put and get hold the hard map's
 * lock while they work.
 */
package com.welbelor.util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * Keeps a limited number of entries in memory; evicted entries are kept as soft references
 */
public class MemoryCache<K, V> {
    private final HashMap<K, V> sHardBitmapCache;
    private final ConcurrentHashMap<Object, Object> sSoftBitmapCache;
    private int HARD_CACHE_CAPACITY;

    @SuppressWarnings("serial")
    public MemoryCache(int hardCapacity) {
        // removeEldestEntry reads HARD_CACHE_CAPACITY at each insertion, and by then the
        // constructor has set it to hardCapacity; with capacity 2, putting a, b and c moves a to
        // the soft map.
        sHardBitmapCache = new LinkedHashMap<K, V>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                if (size() > HARD_CACHE_CAPACITY) {
                    sSoftBitmapCache.put(eldest.getKey(), new SoftReference<V>(eldest.getValue()));
                    return true;
                } else
                    return false;
            }
        };
        sSoftBitmapCache = new ConcurrentHashMap<Object, Object>(HARD_CACHE_CAPACITY / 2);
        HARD_CACHE_CAPACITY = hardCapacity;
    }

    public void put(K key, V value) {
        if(key == null || value == null)
            return;
        
        synchronized (sHardBitmapCache) {
            sHardBitmapCache.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    public V get(K key) {
        V value;
        synchronized (sHardBitmapCache) {
            value = sHardBitmapCache.get(key);
            if (value != null) {
                // Re-inserting also moves the key to the most-recent end.
                sHardBitmapCache.remove(key);
                sHardBitmapCache.put(key, value);
            } else {
                SoftReference<V> soft = (SoftReference<V>) sSoftBitmapCache.get(key);
                // A soft hit is returned but not put back into the hard map, and a cleared
                // reference removes its entry.
                if (soft != null) {
                    value = soft.get();
                    if (value == null) {
                        sSoftBitmapCache.remove(key);
                    }
                }
            }
        }
        return value;
    }
    
    public void clear() {
        synchronized (sHardBitmapCache) {
            sHardBitmapCache.clear();
            sSoftBitmapCache.clear();
        }
    }
    
    public void clearPrefix(String prefix) {
        synchronized (sHardBitmapCache) {
            List<K> deleteKeys = new ArrayList<K>();
            for(K key : sHardBitmapCache.keySet()) {
                // Keys match by the prefix of their toString(), so keys of any type can be cleared
                // this way.
                if(key != null && key.toString().startsWith(prefix)) {
                    deleteKeys.add(key);
                }
            }
            for(K key : deleteKeys) {
                sHardBitmapCache.remove(key);
            }
        }
        
        // The soft map is scanned under its own lock, taken after the hard map's lock is released.
        synchronized (sSoftBitmapCache) {
            List<Object> deleteKeys = new ArrayList<Object>();
            for(Object key : sSoftBitmapCache.keySet()) {
                if(key != null && key.toString().startsWith(prefix)) {
                    deleteKeys.add(key);
                }
            }
            for(Object key : deleteKeys) {
                sSoftBitmapCache.remove(key);
            }
        }
    }
}
