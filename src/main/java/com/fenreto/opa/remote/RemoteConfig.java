/*
 * Stores per-key push display state in one SQLite table through a lazily created shared instance.
 * initialize, or else the first read or write, opens the database. The getters read one column of
 * one row, and update upserts by trying an update, then an insert. The COLUMN_ constants must
 * match the table built in Helper.onCreate.
 */
package com.fenreto.opa.remote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cloud.basic.Cloud;
import com.cloud.basic.thread.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The push service's per-key display state (one row per push id or push signature): how often it
 * was shown, when, whether it was displayed or clicked, and for which user. Writes go through
 * EXECUTOR off the caller's thread.
 */
class RemoteConfig {

    static final String COLUMN_COUNT = "count";
    static final String COLUMN_TIMESTAMP = "timestamp";
    static final String COLUMN_DISPLAYED = "displayed";
    static final String COLUMN_CLICKED = "clicked";
    static final String COLUMN_CLICK_TIME = "click_time";
    static final String COLUMN_USER_ID = "user_id";

    /**
     * A single worker thread, so tasks submitted to it run one at a time in submission order.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new NamedThreadFactory("remote_config"));

    private static final String TABLE = "push_state";
    private static final String COLUMN_KEY = "key";

    private volatile Helper helper;

    private static class Holder {
        private static final RemoteConfig instance = new RemoteConfig();
    }

    static RemoteConfig getInstance() {
        return Holder.instance;
    }

    private RemoteConfig() {
    }

    /** Opens the store on the given context; without this call the first use opens it on Cloud's context. */
    void initialize(Context context) {
        // Double-checked on the volatile field so only the first non-null context creates the
        // helper; its application context is kept, not the caller's.
        if (helper == null && context != null) {
            synchronized (this) {
                if (helper == null) helper = new Helper(context.getApplicationContext());
            }
        }
    }

    private SQLiteDatabase db() {
        // Falls back to Cloud's context when initialize was never called; getWritableDatabase
        // creates the file and runs onCreate on first open.
        if (helper == null) initialize(Cloud.getContext());
        return helper.getWritableDatabase();
    }

    private Cursor query(String key, String column) {
        return db().query(TABLE, new String[]{column}, COLUMN_KEY + "=?", new String[]{key}, null, null, null);
    }

    /** 0 when the key has no row. */
    int getInt(String key, String column) {
        try (Cursor c = query(key, column)) {
            // try-with-resources closes the cursor on every path, including when the key has no
            // row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    long getLong(String key, String column) {
        try (Cursor c = query(key, column)) {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }

    String getString(String key, String column) {
        try (Cursor c = query(key, column)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    void delete(String key) {
        if (key == null) return;
        db().delete(TABLE, COLUMN_KEY + "=?", new String[]{key});
    }

    /** Writes the columns of the key's row, creating it; false when the write failed. */
    boolean update(String key, String[] columns, Object[] values) {
        if (key == null) return false;
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEY, key);
        // values must hold at least as many entries as columns. Booleans become 1 or 0, Integer
        // and Long stay numeric, other non-null objects are stored as their string form, and null
        // clears the column.
        for (int i = 0; i < columns.length; i++) {
            Object v = values[i];
            if (v instanceof Boolean) cv.put(columns[i], (Boolean) v ? 1 : 0);
            else if (v instanceof Integer) cv.put(columns[i], (Integer) v);
            else if (v instanceof Long) cv.put(columns[i], (Long) v);
            else cv.put(columns[i], v == null ? null : String.valueOf(v));
        }
        SQLiteDatabase db = db();
        // Example: updateValue("p1", "count", 3) on a new key updates no row, so the insert
        // creates p1 with count 3 and every other column at its default; a second call then
        // updates that row.
        if (db.update(TABLE, cv, COLUMN_KEY + "=?", new String[]{key}) > 0) return true;
        return db.insert(TABLE, null, cv) != -1;
    }

    boolean updateValue(String key, String column, Object value) {
        return update(key, new String[]{column}, new Object[]{value});
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "opa_remote_config.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key keeps one row per key; unset numeric columns read 0 and user_id
            // reads null.
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, "
                    + COLUMN_COUNT + " INTEGER DEFAULT 0, " + COLUMN_TIMESTAMP + " INTEGER DEFAULT 0, "
                    + COLUMN_DISPLAYED + " INTEGER DEFAULT 0, " + COLUMN_CLICKED + " INTEGER DEFAULT 0, "
                    + COLUMN_CLICK_TIME + " INTEGER DEFAULT 0, " + COLUMN_USER_ID + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
