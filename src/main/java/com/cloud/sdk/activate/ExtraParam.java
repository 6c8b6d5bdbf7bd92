package com.cloud.sdk.activate;

/** One extra name/value sent with an activation request. */
public class ExtraParam {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
