/*
 * Key-value store contract with typed get-with-default and set methods for String and int values.
 */
package com.cloud.opa.config;

/**
 * 读写保存的KV
 */
public interface Preferences {
    int getInt(String key, int defaultValue);//根据key去拿int

    void setString(String key, String s);//根据key存入String

    String getString(String key, String defaultValue);//根据key去拿String

    void setInt(String key, int value);//根据key存入int
}
