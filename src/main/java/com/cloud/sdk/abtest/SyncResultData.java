/*
 * One experiment's entry in a sync response, with its name, status code and error text.
 */
package com.cloud.sdk.abtest;

class SyncResultData {
    public String expName;
    public int resultStatus;
    public String errorMessage;

    @Override
    public String toString() {
        return "SyncResultData{" +
                "expName='" + expName + '\'' +
                ", resultStatus=" + resultStatus +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
