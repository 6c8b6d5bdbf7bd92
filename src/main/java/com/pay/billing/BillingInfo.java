/*
 * Supplies an event reporter, app key and channel id to the kit.
 */
package com.pay.billing;

import com.pay.billing.analytics.EventReporter;

public interface BillingInfo {
    EventReporter getSettings();

    String getAppKey();
    String getChannelId();
}
