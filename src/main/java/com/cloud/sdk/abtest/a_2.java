package com.cloud.sdk.abtest;

/**
 * The A/B client under the short name the ad SDK calls it by (MonetizationStrategyConfig):
 * c() is the client, a(param, default) its parameter value. The same as
 * ABTestClient.getInstance().getParamValue(param, default).
 */
public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    private a_2() {
    }

    public static a_2 c() {
        return INSTANCE;
    }

    public String a(String param, String defaultValue) {
        return ABTestClient.getInstance().getParamValue(param, defaultValue);
    }
}
