/*
 * Mutable record of one ad request's report fields. AdRequestTracker.createRequestState fills the
 * request side and fillResult fills the outcome; toString prints every field.
 */
package com.gardavio.metis.model;

import java.util.HashMap;

/**
 * Plain public fields with no checks. requestAdTime is wall-clock ms, requestAdElapsedTime is
 * elapsed-realtime ms, and filledAdTime is derived from both.
 */
public class AdRequestStateMessage {

    // 广告请求唯一 id
    public String requestId;

    // ad sdk version
    public String sdkVersion;

    // tu
    public int tu;

    // 广告平台
    public int platform;

    // 广告位 Id
    public String placementId;

    // 开始请求广告时间
    public long requestAdTime;

    // 上次请求广告时间（针对广告位）
    public long lastRequestAdTime;

    // 开始请求广告的时间
    public long requestAdElapsedTime;

    // 请求的广告类型
    public String requestAdType;

    // 请求的广告数量
    public int requestAdNum;

    // 填充广告时间
    public long filledAdTime;

    // 填充广告数量
    public int filledAdNum;

    // 错误码
    public int errorCode;

    // 错误信息
    public String errorMsg;

    // 请求成功的广告 hash code 列表
    public String adHashCodeList;

    // 其他信息表
    public HashMap<Integer, Object> sdkAdStateMap = new HashMap<>();

    /**
     * String fields are wrapped in single quotes, so a null one prints as 'null'; sdkAdStateMap
     * uses HashMap's own formatting.
     */
    @Override
    public String toString() {
        return "AdRequestStateMessage{" +
                "requestId='" + requestId + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", tu=" + tu +
                ", platform=" + platform +
                ", placementId='" + placementId + '\'' +
                ", requestAdTime=" + requestAdTime +
                ", lastRequestAdTime=" + lastRequestAdTime +
                ", requestAdElapsedTime=" + requestAdElapsedTime +
                ", requestAdType='" + requestAdType + '\'' +
                ", requestAdNum=" + requestAdNum +
                ", filledAdTime=" + filledAdTime +
                ", filledAdNum=" + filledAdNum +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", adHashCodeList='" + adHashCodeList + '\'' +
                ", sdkAdStateMap=" + sdkAdStateMap +
                '}';
    }
}
