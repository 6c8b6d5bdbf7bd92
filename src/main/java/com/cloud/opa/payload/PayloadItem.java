/*
 * Base for payload parts that can flatten themselves into a key-value map for data points.
 */
package com.cloud.opa.payload;

import java.util.Map;

abstract public class PayloadItem {

    public abstract Map<String, Object> toDPMap();
}
