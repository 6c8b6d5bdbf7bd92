/*
 * Persists PushEvent objects in a private preferences file, one JSON string per push id, through
 * one lazily created shared instance whose preferences handle is opened on first use.
 */
package com.fenreto.opa.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.cloud.basic.Cloud;
import com.fenreto.opa.response.PushEvent;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The pushes the service has received and not yet dropped, kept as JSON by push id. */
class PushEventStorage {

    private final Gson gson = new Gson();
    private SharedPreferences prefs;

    private static class Holder {
        private static final PushEventStorage instance = new PushEventStorage();
    }

    static PushEventStorage getInstance() {
        return Holder.instance;
    }

    /**
     * Synchronized so concurrent first calls open the file only once.
     */
    private synchronized SharedPreferences prefs() {
        if (prefs == null) {
            prefs = Cloud.getContext().getSharedPreferences("opa_push_events", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /** Every stored event; entries that no longer parse are skipped. */
    List<PushEvent> loadAll() {
        List<PushEvent> list = new ArrayList<>();
        // Results follow the iteration order of the map from getAll, not the order events were
        // saved; non-string values are passed over.
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            if (!(e.getValue() instanceof String)) continue;
            try {
                PushEvent event = gson.fromJson((String) e.getValue(), PushEvent.class);
                if (event != null) list.add(event);
            } catch (RuntimeException ignored) {
                // a stale entry of an older shape
            }
        }
        return list;
    }

    void save(PushEvent[] events) {
        SharedPreferences.Editor editor = prefs().edit();
        // An event reusing a stored push id replaces its JSON, and events without an id are
        // skipped; apply updates memory at once and writes to disk later.
        for (PushEvent event : events) {
            if (event != null && event.getPushId() != null) editor.putString(event.getPushId(), gson.toJson(event));
        }
        editor.apply();
    }

    void delete(String pushId) {
        if (pushId != null) prefs().edit().remove(pushId).apply();
    }
}
