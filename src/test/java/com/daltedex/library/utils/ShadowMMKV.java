/*
 * Replaces MMKV for JVM tests with plain Java maps, so code that reads and writes MMKV runs
 * without its native library. A store is looked up by id in a static registry when it is opened,
 * and its data then stays there for the whole test JVM, so values written in one test can still be
 * read by the next unless that test overwrites them. Each MMKV instance the shadow builds points
 * its values field at the shared map for its id.
 */
package com.daltedex.library.utils;

import com.tencent.mmkv.MMKV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Test support: MMKV keeps its data in native code, which a JVM test cannot load. This shadow keeps
 * each store (by id) in a map for the life of the test JVM. Use with
 * {@code @Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")}.
 */
@Implements(MMKV.class)
public class ShadowMMKV {
    /**
     * Store maps by store id; opening the same id twice gives two MMKV objects over one map.
     */
    private static final Map<String, Map<String, Object>> STORES = new HashMap<>();
    /**
     * Starts as a private map; only instances built through mmkvWithID are switched to a shared
     * store.
     */
    private Map<String, Object> values = new HashMap<>();

    /**
     * Empty on purpose: in Robolectric this replaces MMKV's static initializer, so the class loads
     * without touching native code.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Empty body in place of the real constructor, so any handle value is accepted and nothing
     * native is set up.
     */
    @Implementation
    protected void __constructor__(long handle) {
    }

    /** The process-wide init the Application runs (MmkvInitializer): no native library to load here. */
    @Implementation
    protected static String initialize(android.content.Context context) {
        // Only builds the path under the app's files directory; no directory is created.
        return context.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    @Implementation
    protected static MMKV mmkvWithID(String id, int mode) {
        // The handle 1L only satisfies the constructor's signature, whose body the shadow skips.
        MMKV kv = ReflectionHelpers.callConstructor(MMKV.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        ShadowMMKV shadow = Shadow.extract(kv);
        // The registry is shared by every caller, including any opened off the main thread, so the
        // lookup and insert are guarded together.
        synchronized (STORES) {
            Map<String, Object> store = STORES.get(id);
            if (store == null) {
                store = new HashMap<>();
                STORES.put(id, store);
            }
            shadow.values = store;
        }
        return kv;
    }

    /**
     * Each encode stores the boxed value under its own type, so the decode calls further down
     * check that type.
     */
    @Implementation protected boolean encode(String key, boolean v) { values.put(key, v); return true; }
    @Implementation protected boolean encode(String key, int v) { values.put(key, v); return true; }
    @Implementation protected boolean encode(String key, long v) { values.put(key, v); return true; }
    @Implementation protected boolean encode(String key, float v) { values.put(key, v); return true; }
    /**
     * A null string removes the key, so containsKey is false afterwards rather than holding a null
     * entry.
     */
    @Implementation protected boolean encode(String key, String v) { if (v == null) values.remove(key); else values.put(key, v); return true; }

    /**
     * A stored value of another type falls back to def: after encode("k", 5), decodeLong("k", 0L)
     * returns 0L because an Integer is not a Long.
     */
    @Implementation protected boolean decodeBool(String key, boolean def) { Object v = values.get(key); return v instanceof Boolean ? (Boolean) v : def; }
    @Implementation protected int decodeInt(String key, int def) { Object v = values.get(key); return v instanceof Integer ? (Integer) v : def; }
    @Implementation protected long decodeLong(String key, long def) { Object v = values.get(key); return v instanceof Long ? (Long) v : def; }
    @Implementation protected float decodeFloat(String key, float def) { Object v = values.get(key); return v instanceof Float ? (Float) v : def; }
    @Implementation protected String decodeString(String key, String def) { Object v = values.get(key); return v instanceof String ? (String) v : def; }
    @Implementation protected boolean containsKey(String key) { return values.containsKey(key); }
    @Implementation protected void removeValueForKey(String key) { values.remove(key); }
}
