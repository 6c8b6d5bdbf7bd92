/*
 * Holds event key strings built from a shared prefix and hands some of them out through static
 * getters. INSTANCE exists, but every getter is static, so callers use the class directly.
 */
package com.fenvonix;

/**
 * 记录广告相关的key
 */
public final class AdKeys {

    private static String PREFIX = "/RAINBOW/";
    /**
     * 功能相关
     */
    // 功能点的pv
    private static String FEATURE_PV_KEY = PREFIX + "FEATURE_PV";

    /**
     * 广告统计事件
     */
    // 广告容器触发
    private static String BLOCK_INVENTORY_KEY = PREFIX +"BLOCK_INVENTORY";
    // 广告即将触发
    private static String AD_SHOULD_SHOW_KEY = PREFIX + "AD_SHOULD_SHOW";
    // 广告即将触发
    private static String AD_SHOULD_SHOW_UNIQUE_KEY = PREFIX + "AD_SHOULD_SHOW_UNIQUE";
    // 广告展示
    private static String AD_SHOWN_KEY = PREFIX + "AD_SHOWN";
    // 广告展示
    private static String AD_SHOWN_UNIQUE_KEY = PREFIX + "AD_SHOWN_UNIQUE";
    // 广告加载失败
    private static String AD_LOAD_FAIL_KEY = PREFIX + "AD_LOAD_FAIL";
    // 广告点击
    private static String AD_CLICK_KEY = PREFIX + "AD_CLICK";
    // 广告关闭
    private static String AD_CLOSE_KEY = PREFIX + "AD_CLOSE";
    // 广告位
    private static String AD_SPACE_KEY = "adspace";

    public final static AdKeys INSTANCE = new AdKeys();

    static {
        PREFIX = "/RAINBOW/";
        FEATURE_PV_KEY = PREFIX + "FEATURE_PV";
        BLOCK_INVENTORY_KEY = PREFIX +"BLOCK_INVENTORY";
        AD_SHOULD_SHOW_KEY = PREFIX + "AD_SHOULD_SHOW";
        AD_SHOULD_SHOW_UNIQUE_KEY = PREFIX + "AD_SHOULD_SHOW_UNIQUE";
        AD_SHOWN_KEY = PREFIX + "AD_SHOWN";
        AD_SHOWN_UNIQUE_KEY = PREFIX + "AD_SHOWN_UNIQUE";
        AD_LOAD_FAIL_KEY = PREFIX + "AD_LOAD_FAIL";
        AD_CLICK_KEY = PREFIX + "AD_CLICK";
        AD_CLOSE_KEY = PREFIX + "AD_CLOSE";
        AD_SPACE_KEY = "adspace";
    }
    private AdKeys(){}

    /**
     * The ad space key alone has no prefix and stays "adspace".
     */
    public static String getAdSpace() {
        return AD_SPACE_KEY;
    }

    /**
     * Returns prefix plus suffix, for example "/RAINBOW/AD_CLICK".
     */
    public static String getAdClick(){
        return AD_CLICK_KEY;
    }

    public static String getAdClose() {return AD_CLOSE_KEY;}

    public static String getAdShouldShow() {
        return AD_SHOULD_SHOW_KEY;
    }

    public static String getAdShown() {
        return AD_SHOWN_KEY;
    }

    public static String getFeaturePv(){return FEATURE_PV_KEY;}

}
