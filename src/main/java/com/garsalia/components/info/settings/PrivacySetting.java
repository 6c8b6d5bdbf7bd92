package com.garsalia.components.info.settings;

/**
 * 隐私设置
 */
public interface PrivacySetting {

    /**
     * 获取默认值
     * 
     * @param required
     *            是否为必须设置
     * @return 默认值
     */
    public Object getDefaultValue(boolean required);

    /**
     * 获取偏好设置键名
     * 
     * @return 偏好设置键名
     */
    public String getKey();
}
