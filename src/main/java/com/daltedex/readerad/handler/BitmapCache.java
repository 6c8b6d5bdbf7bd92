/*
 * Stores bitmaps by int id in one static LruCache built with size 2. Every caller shares it
 * through the single instance, and get returns whatever that cache holds for the id.
 */
package com.daltedex.readerad.handler;

import android.graphics.Bitmap;

import core.util.cache.lru.LruCache;

public final class BitmapCache {

    public static final BitmapCache instance = new BitmapCache();
    private static LruCache<Integer, Bitmap> cache = new LruCache<>(2);

    private BitmapCache() {
    }

    public final void put(int id, Bitmap bitmap) {
        cache.put(id, bitmap);
    }

    public final Bitmap get(int id) {
        return cache.get(id);
    }

    public final void remove(int id) {
        cache.remove(id);
    }
}
