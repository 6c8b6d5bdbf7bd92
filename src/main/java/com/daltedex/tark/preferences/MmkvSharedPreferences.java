/*
 * Adapts one MMKV instance to the SharedPreferences API, with the class returning itself from
 * edit. Reads, listener registration and the Editor's put, remove and clear therefore all go
 * straight to MMKV. Each put is written to the store at once, so no batch is pending. commit
 * reports true and apply does nothing. migrateFrom copies an older preferences file into the same
 * store.
 */
package com.daltedex.tark.preferences;

import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;

import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences over one MMKV store, usable as its own editor: every write is stored at once,
 * so apply and commit have nothing left to do.
 */
public class MmkvSharedPreferences implements SharedPreferences, SharedPreferences.Editor {

    /**
     * The single store behind every read, write and listener call.
     */
    private final MMKV mmkv;

    public MmkvSharedPreferences(MMKV mmkv) {
        this.mmkv = mmkv;
    }

    /** Copies every entry of legacy into this store. */
    public void migrateFrom(SharedPreferences legacy) {
        mmkv.importFromSharedPreferences(legacy);
    }

    @Override public Map<String, ?> getAll() { return mmkv.getAll(); }
    @Override public String getString(String key, String defValue) { return mmkv.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return mmkv.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return mmkv.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return mmkv.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return mmkv.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return mmkv.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return mmkv.contains(key); }
    /**
     * Edits are not buffered: a write through this editor changes the store before commit or apply
     * is called, and each caller gets this same object.
     */
    @Override public Editor edit() { return this; }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { mmkv.registerOnSharedPreferenceChangeListener(listener); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { mmkv.unregisterOnSharedPreferenceChangeListener(listener); }

    @Override public Editor putString(String key, String value) { mmkv.putString(key, value); return this; }
    @Override public Editor putStringSet(String key, Set<String> values) { mmkv.putStringSet(key, values); return this; }
    @Override public Editor putInt(String key, int value) { mmkv.putInt(key, value); return this; }
    @Override public Editor putLong(String key, long value) { mmkv.putLong(key, value); return this; }
    @Override public Editor putFloat(String key, float value) { mmkv.putFloat(key, value); return this; }
    @Override public Editor putBoolean(String key, boolean value) { mmkv.putBoolean(key, value); return this; }
    @Override public Editor remove(String key) { mmkv.remove(key); return this; }
    /**
     * Empties the whole store at once, unlike the platform editor, where clear takes effect only
     * on commit.
     */
    @Override public Editor clear() { mmkv.clear(); return this; }
    /**
     * Returns true because the preceding puts have already been written, so nothing remains for
     * commit to do.
     */
    @Override public boolean commit() { return true; }
    @Override public void apply() { }
}
