package com.daltedex.library.broadcast;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The values a local broadcast carries, as one Serializable extra under the broadcast's action.
 */
public class BundleData implements Serializable {

    private final HashMap<String, Serializable> values = new HashMap<>();

    public BundleData put(String key, Serializable value) {
        values.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Serializable> T get(String key) {
        return (T) values.get(key);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }
}
