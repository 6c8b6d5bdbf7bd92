package core.util.cache.lru;

/** A cache keeping at most maxSize entries, dropping the least recently used first (android.util.LruCache). */
public class LruCache<K, V> extends android.util.LruCache<K, V> {
    public LruCache(int maxSize) {
        super(maxSize);
    }
}
