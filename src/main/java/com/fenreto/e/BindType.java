package com.fenreto.e;

/**
 * Why a push token is bound. A distinct trigger skips the bind when the same token was already
 * bound for the same account.
 */
public enum BindType {
    TIMELY("timely", true), UPDATE("update", false);

    private final String desc;
    private final boolean distinct;

    BindType(String desc, boolean distinct) {
        this.desc = desc;
        this.distinct = distinct;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isDistinct() {
        return distinct;
    }
}
