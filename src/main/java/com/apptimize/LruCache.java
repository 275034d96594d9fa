package com.apptimize;

class LruCache<K, V> extends android.util.LruCache<K, V> {
    LruCache(int maxSize) {
        super(maxSize);
    }
}
