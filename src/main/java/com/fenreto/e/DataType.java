package com.fenreto.e;

/** Schema of a push's data, as named by the push's data_type field. */
public enum DataType {
    RECOMMEND_ANDROID_PUSH_SCHEMA_V1("recommend_android_push_schema_v1");

    private final String value;

    DataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type named by a push (by value or constant name, any case), or null. */
    public static DataType valueOfString(String s) {
        if (s == null) return null;
        for (DataType t : values()) {
            if (t.value.equalsIgnoreCase(s) || t.name().equalsIgnoreCase(s)) return t;
        }
        return null;
    }
}
