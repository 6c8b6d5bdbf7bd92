/*
 * Pairs an ExpMeta with an integer change type; toString prints both, for example
 * ChangedExpMeta{expMeta=..., changeType=2}.
 */
package com.cloud.sdk.abtest;

class ChangedExpMeta {
    ExpMeta expMeta;
    int changeType;

    ChangedExpMeta(ExpMeta expMeta, int changeType) {
        this.expMeta = expMeta;
        this.changeType = changeType;
    }

    @Override
    public String toString() {
        return "ChangedExpMeta{" +
                "expMeta=" + expMeta +
                ", changeType=" + changeType +
                '}';
    }
}
