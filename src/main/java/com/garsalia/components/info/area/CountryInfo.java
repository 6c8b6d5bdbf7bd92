package com.garsalia.components.info.area;

import android.content.Context;

/**
 * 国家或地区，可用于区域的划分
 */
public interface CountryInfo {

    /**
     * 获取国家或地区编码
     * 
     * @return 国家或地区编码
     */
    public String getCountryCode();

    /**
     * 获取国家或地区的语言代码
     * 
     * @return 语言代码
     */
    public String getLocale();

    /**
     * 获取国家或地区的移动国家码
     * 
     * @return 移动国家码
     */
    public String[] getCountryMcc();

    /** The country's display name in the device's language. */
    public String getName(Context context);
}
