/*
 * Forwards analytics events to the settings object of the provider held by BillingEnvironment,
 * logging each one at debug level first. A single lazily created instance serves all callers.
 * Events sent with parameters also get an origin entry, taken from the value last passed to
 * setOrigin.
 */
package com.pay.billing.analytics;

import com.pay.billing.BillingEnvironment;
import com.pay.billing.util.Logger;

import java.util.Map;

/**
 * Event tracker.
 *
 */
public class DpRecorder implements EventReporter {

    final private static String TAG = "BiDPRecorder";

    private static volatile DpRecorder instance;

    public static DpRecorder getInstance() {
        // Double-checked creation. The volatile field lets the unlocked check see a fully built
        // instance, and the second check inside the lock stops two threads that both saw null from
        // each creating one.
        if (instance == null) {
            synchronized (EventReporter.class) {
                if (instance == null) {
                    instance = new DpRecorder();
                }
            }
        }
        return instance;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    private String origin;

    @Override
    public void track(String eventName) {

        Logger.debug(TAG, eventName);

        BillingEnvironment.getInstance().getProvider().getSettings().track(eventName);
    }

    @Override
    public void trackWithParams(String eventName, Map paramsMap) {
        // Auto-add `origin` parameter to any event tracking
        trackInternal(eventName, paramsMap, true);
    }

    public void trackInternal(String eventName, Map paramsMap, boolean originSaved) {

        if (originSaved) {
            // This writes into the caller's own map, so the origin entry stays in it after the
            // call. A null origin is sent as an empty string, and an origin key that is already
            // present is overwritten.
            paramsMap.put("origin", origin == null ? "" : origin);
        }

        Logger.debug(TAG, eventName + " , " + paramsMap);

        BillingEnvironment.getInstance().getProvider().getSettings().trackWithParams(eventName, paramsMap);
    }
}
