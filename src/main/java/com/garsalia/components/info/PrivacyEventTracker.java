package com.garsalia.components.info;

import java.util.Map;

/**
 * Analytics sink for privacy screens. Events may still arrive after setAnalyticsEnabled(false);
 * whether they are dropped is up to each implementation.
 */
public interface PrivacyEventTracker {

    /**
     * 跟踪事件
     * 
     * @param category
     *            事件类别
     * @param action
     *            事件操作
     * @param label
     *            事件标签
     */
    public void trackEvent(String category, String action, String label);

    /**
     * 跟踪事件
     * 
     * @param category
     *            事件类别
     * @param action
     *            事件操作
     * @param params
     *            事件参数
     */
    public void trackEventWithParams(String category, String action, Map<String, ? extends Object> params);

    /**
     * 设置个性化广告
     */
    public void setPersonalizedAds(boolean personalizedAds);

    /**
     * 设置开启统计
     */
    public void setAnalyticsEnabled(boolean analyticsEnabled);

    /**
     * 获取隐私权政策地址
     * 
     * @return 隐私权政策地址
     */
    public String getPolicyUrl();
}
