/*
 * Holds one parameter value plus bookkeeping: the experiment it came from, how many times it was
 * fetched, and the consistency and deletion flags used by the change handlers.
 */
package com.cloud.sdk.abtest;

class ExpParamData {
    public String paramValue;
    public String expName;
    public int usageCount = 0;
    public boolean isConsistent = false;
    public boolean needToBeDeletedInConsistent = false;

    public ExpParamData(String paramDefault) {
        this.paramValue = paramDefault;
    }

    @Override
    public String toString() {
        return "ExpParamData{" +
                "paramValue='" + paramValue + '\'' +
                ", expName='" + expName + '\'' +
                ", isConsistent=" + isConsistent +
                ", needToBeDeletedInConsistent=" + needToBeDeletedInConsistent +
                '}';
    }
}
