/*
 * Names the routes an entry can lead to, each with a string value identical to its constant name.
 */
package com.cloud.noveltracer;

/**
 * 入场路由
 */
public enum NtuRoute {
    DETAIL("DETAIL"),
    READER("READER"),
    LISTEN_DETAIL("LISTEN_DETAIL"),
    LISTEN_PLAY("LISTEN_PLAY"),
    LISTEN_CHOOSE("LISTEN_CHOOSE");

    private final String value;
    NtuRoute(String v) { this.value = v; }
    public final String getValue() { return value; }
}
