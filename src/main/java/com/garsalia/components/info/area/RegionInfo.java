package com.garsalia.components.info.area;

/**
 * 区域
 */
public interface RegionInfo {

    /**
     * 获取区域编码
     * 
     * @return 区域编码
     */
    public String getId();

    /**
     * 是否支持 GDPR
     * 
     * @return 是否支持 GDPR
     */
    public boolean supportGDPR();

    /**
     * 获取该区域内的国家或地区
     * 
     * @return 该区域内的国家或地区
     */
    public CountryInfo[] getCountrys();
}
