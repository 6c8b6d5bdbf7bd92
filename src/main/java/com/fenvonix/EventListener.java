package com.fenvonix;

import java.util.Map;

/**
 * Receives collected events by name. Param values may be of any type.
 */
public interface EventListener {
    /**
     * 采集事件名称
     * @param name 名称
     * @param params 事件参数
     */
    void onEvent(String name, Map<String, ? extends Object> params);
}
