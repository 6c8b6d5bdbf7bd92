package com.daltedex.library.bean;

/** A key/value a web page stores on the native side through the JS bridge. */
public class H5StorageBean {
    private String key;
    private String value;

    public String getKey() { return key; }
    public String getValue() { return value; }
}
