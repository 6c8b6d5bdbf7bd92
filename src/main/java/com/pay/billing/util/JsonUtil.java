package com.pay.billing.util;

import com.google.gson.Gson;

import java.io.IOException;

/** JSON for the billing caches (Gson). */
public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    /** @throws IOException when the object cannot be written as JSON */
    public static String toJson(Object o) throws IOException {
        try {
            return GSON.toJson(o);
        } catch (RuntimeException e) {
            throw new IOException("cannot write JSON", e);
        }
    }

    /** Null when the text is not JSON of that type. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
