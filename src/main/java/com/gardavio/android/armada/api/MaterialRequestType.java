/*
 * Each request kind carries a readable type name. For example, RF returns "AUTO_REFILL" from
 * getTypeName.
 */
package com.gardavio.android.armada.api;

public enum MaterialRequestType {
    RT("REAL_TIME"), PRL("PRELOAD"), AT("AUTO_CACHE"), RF("AUTO_REFILL");
    private final String typeName;
    MaterialRequestType(String name) {
        this.typeName = name;
    }

    public final String getTypeName() {
        return typeName;
    }
}
