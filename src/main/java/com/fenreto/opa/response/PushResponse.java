/*
 * Gson wrapper for a response carrying a status code and an array of PushEvent messages.
 */
package com.fenreto.opa.response;

import com.google.gson.annotations.SerializedName;

public class PushResponse {
    @SerializedName("code")
    private int code;
    @SerializedName("msgs")
    private PushEvent[] msgs;

    public PushEvent[] getMsgs() {
        return msgs;
    }
}
