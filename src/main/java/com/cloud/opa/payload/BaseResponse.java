/*
 * Base for server responses that Gson fills; code holds the numeric result read from the "code"
 * field.
 */
package com.cloud.opa.payload;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName("code")
    protected int code;

    public BaseResponse() {
    }

    public int getCode() {
        return code;
    }
}
