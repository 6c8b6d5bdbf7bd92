/*
 * Extends the base request payload with an app-info object, created on construction and serialized
 * by Gson as app.
 */
package com.cloud.opa.request;

import com.cloud.opa.payload.AppInfo;
import com.cloud.opa.payload.RequestPayload;
import com.google.gson.annotations.SerializedName;

public class AppInfoRequest extends RequestPayload {
    @SerializedName("app")
    protected AppInfo app = new AppInfo();
}
