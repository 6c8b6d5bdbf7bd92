/*
 * Parses a push payload as UTF-8 JSON and exposes it through lazy wrapper views. The root object
 * itself serves as the base variant, so notification, data and config are read from the top level.
 * Each locale_diff_list entry becomes another LegacySchema with the same accessors. Nothing is
 * copied: every wrapper reads the one parsed JSONObject when asked.
 */
package com.fenreto.d.A;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A push's data of schema RecommendAndroidPushSchemaV1: the notification to show, the custom
 * data (click action, show flags, images), the Android config, and per-locale variants.
 */
public final class RecommendAndroidPushSchemaV1 {

    private final JSONObject json;
    private final LegacySchema base;
    private final List<LegacySchema> localeDiffList;

    private RecommendAndroidPushSchemaV1(JSONObject json) {
        this.json = json;
        // The root is its own base schema, so the top-level getters delegate here.
        this.base = new LegacySchema(json);
        JSONArray list = Json.array(json, "locale_diff_list", "localeDiffList");
        List<LegacySchema> items = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                // Entries that are not JSON objects, such as strings or nulls, are skipped, so the
                // list can be shorter than the array.
                if (o != null) items.add(new LegacySchema(o));
            }
        }
        this.localeDiffList = Collections.unmodifiableList(items);
    }

    /** The decoded bytes are the push's JSON object; anything else throws. */
    public static RecommendAndroidPushSchemaV1 parseFrom(byte[] data) throws JSONException {
        // A top-level JSON array or scalar makes JSONObject throw JSONException, and so does text
        // that is not JSON.
        return new RecommendAndroidPushSchemaV1(new JSONObject(new String(data, StandardCharsets.UTF_8)));
    }

    /**
     * Returns the parsed object itself, so changes to it show through every wrapper.
     */
    public JSONObject getJson() {
        return json;
    }

    public boolean hasNotification() {
        return base.hasNotification();
    }

    public AndroidNotification getNotification() {
        return base.getNotification();
    }

    public AndroidCustomData getData() {
        return base.getData();
    }

    public AndroidConfig getConfig() {
        return base.getConfig();
    }

    /** Variants of the push for other languages ("en", "pt-br"...). */
    public List<LegacySchema> getLocaleDiffList() {
        return localeDiffList;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /** One language's version of the push. */
    public static final class LegacySchema {
        private final JSONObject json;

        LegacySchema(JSONObject json) {
            this.json = json;
        }

        public String getLanguage() {
            return Json.string(json, "language");
        }

        public boolean hasNotification() {
            return Json.object(json, "notification") != null;
        }

        public AndroidNotification getNotification() {
            return new AndroidNotification(Json.object(json, "notification"));
        }

        public AndroidCustomData getData() {
            return new AndroidCustomData(Json.object(json, "data"));
        }

        public AndroidConfig getConfig() {
            return new AndroidConfig(Json.object(json, "config"));
        }
    }

    /** Reads fields by their snake_case or lowerCamel name; absent strings read as "". */
    static final class Json {
        private Json() {
        }

        /**
         * Names are tried in order, so when both spellings are present the first, snake_case,
         * wins. A JSON null counts as absent, and a null object gives null.
         */
        static Object value(JSONObject o, String... names) {
            if (o == null) return null;
            for (String n : names) {
                if (o.has(n) && !o.isNull(n)) return o.opt(n);
            }
            return null;
        }

        static boolean has(JSONObject o, String... names) {
            return value(o, names) != null;
        }

        static String string(JSONObject o, String... names) {
            Object v = value(o, names);
            // Non-strings are turned to text, so 5 reads "5" and true reads "true".
            return v == null ? "" : String.valueOf(v);
        }

        static boolean bool(JSONObject o, String... names) {
            Object v = value(o, names);
            if (v instanceof Boolean) return (Boolean) v;
            return v != null && Boolean.parseBoolean(String.valueOf(v));
        }

        static JSONObject object(JSONObject o, String... names) {
            Object v = value(o, names);
            // A field of another type, such as a string, reads as absent and not as an error.
            return v instanceof JSONObject ? (JSONObject) v : null;
        }

        static JSONArray array(JSONObject o, String... names) {
            Object v = value(o, names);
            return v instanceof JSONArray ? (JSONArray) v : null;
        }
    }
}
