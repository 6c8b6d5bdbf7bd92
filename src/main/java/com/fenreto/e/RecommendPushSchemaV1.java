package com.fenreto.e;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** A push's data of schema recommend_android_push_schema_v1: its fields as the server sent them. */
public final class RecommendPushSchemaV1 {

    private final JSONObject json;

    private RecommendPushSchemaV1(JSONObject json) {
        this.json = json;
    }

    /** The decoded bytes are the push's JSON object; anything else throws. */
    public static RecommendPushSchemaV1 parseFrom(byte[] data) throws JSONException {
        return new RecommendPushSchemaV1(new JSONObject(new String(data, StandardCharsets.UTF_8)));
    }

    public JSONObject getJson() {
        return json;
    }
}
