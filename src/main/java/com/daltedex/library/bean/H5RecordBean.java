package com.daltedex.library.bean;

import java.util.HashMap;
import java.util.Map;

/** An event a web page reports through the JS bridge: path, key and a value or a map of values. */
public class H5RecordBean {
    private String path;
    private String key;
    private Object value;
    private Map<String, Object> map;

    public String getPath() { return path; }
    public String getKey() { return key; }
    public Object getValue() { return value; }
    public Map<String, Object> getMap() { return map == null ? new HashMap<>() : map; }
}
