package com.daltedex.library.bean;

import java.util.HashMap;
import java.util.Map;

/** An event a web page reports through the JS bridge under one usage path, with its values. */
public class H5RecordMapBean {
    public String usagePath;
    public Map<String, Object> map = new HashMap<>();
}
