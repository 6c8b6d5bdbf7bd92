/*
 * Process-wide holder for the context, app id, provider and config that BillingKit.init fills in;
 * other code reads them through getInstance, and the object getters return null until init has
 * run.
 */
package com.pay.billing;

import android.content.Context;

public class BillingEnvironment {
    private Context context;
    private String appId;
    private BillingInfo provider;
    private boolean debug;
    private BiConfig config;


    /**
     * Lazily created; the second null check inside the lock keeps two threads that both saw null
     * from each making an instance.
     */
    public static BillingEnvironment getInstance() {
        if (instance == null) {
            synchronized (BillingEnvironment.class) {
                if (instance == null) {
                    instance = new BillingEnvironment();
                }
            }
        }
        return instance;
    }

    private static BillingEnvironment instance;

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public BillingInfo getProvider() {
        return provider;
    }

    public boolean isDebug() {
        return debug;
    }

    public BiConfig getConfig() {
        return config;
    }


    public void setContext(Context context) {
        this.context = context;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setProvider(BillingInfo provider) {
        this.provider = provider;
    }

    public void setConfig(BiConfig config) {
        this.config = config;
    }

}
