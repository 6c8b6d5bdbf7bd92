/*
 * Holds a parameter value, whether it is consistent, and an integer sequence number.
 */
package com.cloud.sdk.abtest;

class ValueFlag {
    String value;
    boolean consistent;
    int sequence;

    ValueFlag(String paramName, String paramValue, boolean isConsistent, int sequence) {
        this.value = paramValue;
        this.consistent = isConsistent;
        this.sequence = sequence;
    }
}
