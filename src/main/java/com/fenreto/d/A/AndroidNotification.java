/*
 * Reads the notification object of a push or locale variant through Json, each field by its
 * snake_case name first.
 */
package com.fenreto.d.A;

import org.json.JSONObject;

import static com.fenreto.d.A.RecommendAndroidPushSchemaV1.Json;

/** The visible part of a push: title, body, icon, sound, colour and channel. Absent text reads "". */
public final class AndroidNotification {
    private final JSONObject json;

    AndroidNotification(JSONObject json) {
        this.json = json;
    }

    public String getTitle() {
        return Json.string(json, "title");
    }

    public String getBody() {
        return Json.string(json, "body");
    }

    /**
     * An icon given as "" counts as no icon.
     */
    public boolean hasIcon() {
        return !getIcon().isEmpty();
    }

    public String getIcon() {
        return Json.string(json, "icon");
    }

    public String getSound() {
        return Json.string(json, "sound");
    }

    public String getColor() {
        return Json.string(json, "color");
    }

    public String getChannelId() {
        return Json.string(json, "channel_id", "channelId");
    }
}
