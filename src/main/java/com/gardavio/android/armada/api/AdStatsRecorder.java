/*
 * A single store for ad statistics and configuration bookkeeping, exposed only as getters and
 * setters. Most stats come in overloads keyed by an int event, a String key, int flags or nothing.
 * The later members are keyed by an int ad space or a switch id, or they record timestamps, policy
 * config, referrer and consent. Implementations decide how each overload maps onto storage.
 */
package com.gardavio.android.armada.api;

public interface AdStatsRecorder {
    long getExtraStat();

    long getLongStat();

    /**
     * The getters that take int flags return a different form of the same stat as their
     * no-argument form.
     */
    long getLongStat(int flags);

    /**
     * These overloads write the long stat from an int, long or String value, optionally tagged by
     * an int event or a String key.
     */
    void setLongStat(int event, int value);

    void setLongStat(int event, long value);

    void setLongStat(int event, String value);

    void setLongStat(long value);

    void setLongStat(String value);

    void setLongStat(String key, long value);

    void setLongStat(String key, String value);

    String getStringStat();

    String getStringStat(int flags);

    void setStringStat(int event, long value);

    void setStringStat(int event, String value);

    void setStringStat(long value);

    void setStringStat(String value);

    int getIntStat();

    String getIntStatText(int flags);

    void setIntStat(int event, long value);

    void setIntStat(long value);

    void setIntStat(String value);

    long getLongStatAlt();

    String getLongStatAltName(String name);

    void setLongStatAlt(int flags);

    void setLongStatAlt(long value);

    void setExtraStat(int event);

    void setExtraStat(long value);

    int getFlagStat(int event);

    long getFlagStat();

    void setFlagStat(long event);

    long getMarkStat();

    String getMarkStatText(int flags);

    int getHintStat();

    long getHintStat(int flags);

    String getItemStat();

    void resetItemStat(int event);

    String getNoteStat();

    String getNoteStat(int flags);

    long getTagStat();

    long getTagStat(int flags);

    long getRateStat();

    String getTextStat();
    /** Per-ad-space forms that ArmadaManager reads for its request timeout and fallback choice. */
    long getLongStatAlt(int adSpace);
    /**
     * Reads a value for one ad space.
     */
    int getIntStat(int adSpace);
    long getDurationStat();
    /**
     * Pairs with setLastRequestTime below.
     */
    long getLastRequestTime();
    /**
     * Policy config and its request time are saved separately.
     */
    void savePolicyConfig(String config);
    void savePolicyRequestTime(long time);
    /** Per-ad-space config bookkeeping the config loader reads and writes. */
    String getCachedAdConfig(int adSpace);
    String getSpaceConfig(int adSpace);
    long getVersionTimestamp(int adSpace);
    /**
     * The version, config and update timestamps each have a global overload too. The first-update
     * timestamp is read-only here.
     */
    void setVersionTimestamp(int adSpace, long timestamp);
    long getConfigTimestamp(int adSpace);
    void setConfigTimestamp(int adSpace, long timestamp);
    void setUpdateTimestamp(int adSpace, long timestamp);
    long getFirstUpdateTimestamp(int adSpace);
    String getLastAppVersion();
    void recordRequestTime(String placement, long time);
    /** The switch update's own bookkeeping (SwitchUpdater). */
    String getTransBack();
    void setTransBack(String transBack);
    int getErrorCode();
    void setErrorCode(int code);
    long getVersionTimestamp();
    void setVersionTimestamp(long timestamp);
    long getUpdateTimestamp();
    void setUpdateTimestamp(long timestamp);
    long getConfigTimestamp();
    void setConfigTimestamp(long timestamp);
    long getFirstUpdateTimestamp();
    /**
     * Integer state per switch id.
     */
    int getSwitchState(int switchId);
    void setSwitchState(int switchId, int state);
    String getReferrer();
    void setReferrer(String referrer);
    void setLastRequestTime(long time);
    /** Personalised-ads consent: the user's choice (1 allow, 0 deny) and the code the server keeps. */
    int getConsentState();
    void setConsentState(int state);
    /**
     * Read-only here, unlike the consent state.
     */
    int getConsentCode();
}
