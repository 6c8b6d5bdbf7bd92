package com.fenreto.e;

/** Schema of a push's data, as named by the push's data_type field. */
public enum DataType {
    RECOMMEND_ANDROID_PUSH_SCHEMA_V1("RecommendAndroidPushSchemaV1", com.fenreto.d.A.RecommendAndroidPushSchemaV1.class);

    private final String value;
    private final Class<?> clazz;

    DataType(String value, Class<?> clazz) {
        this.value = value;
        this.clazz = clazz;
    }

    /** The class of the push's data; it has a public static parseFrom(byte[]). */
    public Class<?> getClazz() {
        return clazz;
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
