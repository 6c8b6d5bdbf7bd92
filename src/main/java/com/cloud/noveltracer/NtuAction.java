/*
 * Lists the action kinds an event can carry. Each constant holds a string value equal to its own
 * name, with listen-prefixed variants beside the reading ones.
 */
package com.cloud.noveltracer;

/**
 * 事件动作
 */
public enum NtuAction {
    SHOW("SHOW"),
    CLICK("CLICK"),
    READ("READ"),
    BEGIN("BEGIN"),
    ADD("ADD"),
    DELETE("DELETE"),
    DEEP1("DEEP1"),
    DEEP2("DEEP2"),
    DEEP3("DEEP3"),
    DEEP4("DEEP4"),
    DEEP("DEEP"),
    PAGE_READ("PAGE_READ"),
    MORE("MORE"),
    // 听书
    LISTEN("LISTEN"),
    LISTEN_SHOW("LISTEN_SHOW"),
    LISTEN_CLICK("LISTEN_CLICK"),
    LISTEN_BEGIN("LISTEN_BEGIN"),
    LISTEN_DEEP("LISTEN_DEEP"),
    LISTEN_DEEP1("LISTEN_DEEP1"),
    LISTEN_DEEP2("LISTEN_DEEP2"),
    LISTEN_DEEP3("LISTEN_DEEP3"),
    LISTEN_DEEP4("LISTEN_DEEP4"),
    REAL_LISTEN("REAL_LISTEN"),
    // 催更
    URGE("URGE");

    private final String value;
    NtuAction(String v) { this.value = v; }
    /**
     * The value is the literal fixed at construction, so renaming a constant leaves its value
     * unchanged unless the literal is edited too.
     */
    public final String getValue() { return value; }
}
