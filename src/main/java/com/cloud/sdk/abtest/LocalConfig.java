/*
 * Holds an in-memory experiment configuration: top-level fields plus experiments keyed by name,
 * each owning a range of flow zones and its parameter values.
 */
package com.cloud.sdk.abtest;

import java.util.HashMap;

class LocalConfig {

    public String diversion;
    public String fgprint;
    public String baseExpName;

    public HashMap<String, ExpInfo> expDict = new HashMap<String, ExpInfo>();
    public int mode;

    static class ExpInfo {
        public String expName;
        public int flowLeft;
        public int flowRight;
        public HashMap<String, ExpParamData> paramDict = new HashMap<String, ExpParamData>();

        /**
         * The range is half-open: with flowLeft 0 and flowRight 50, zones 0 to 49 match and zone
         * 50 does not; a flowRight not above flowLeft matches nothing.
         */
        public boolean isInFlowRange(int zoneIndex) {
            return zoneIndex >= flowLeft && zoneIndex < flowRight;
        }

        @Override
        public String toString() {
            return "ExpInfo{" +
                    "expName='" + expName + '\'' +
                    ", flowLeft=" + flowLeft +
                    ", flowRight=" + flowRight +
                    ", paramDict=" + paramDict +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "LocalConfig{" +
                ", diversion='" + diversion + '\'' +
                ", fgprint='" + fgprint + '\'' +
                ", baseExpName='" + baseExpName + '\'' +
                ", expDict=" + expDict +
                ", mode=" + mode +

                '}';
    }
}
