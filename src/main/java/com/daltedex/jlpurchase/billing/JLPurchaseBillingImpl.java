/*
 * Answers each BillingInfo getter by delegation: a new BillingResultHandler on every getSettings
 * call, the app key from ServerLocator's active operator, and the channel id from wwkk's shared
 * instance.
 */
package com.daltedex.jlpurchase.billing;

import com.daltedex.jlpurchase.callback.BillingResultHandler;
import com.pay.billing.BillingInfo;
import com.pay.billing.analytics.EventReporter;
import com.dorvitec.business.locating.ServerLocator;
import com.dorvitec.business.wwkk;

public final class JLPurchaseBillingImpl implements BillingInfo {

    @Override
    public EventReporter getSettings() {
        return new BillingResultHandler();
    }

    @Override
    public String getAppKey() {
        return ServerLocator.getActiveOperator();
    }

    @Override
    public String getChannelId() {
        return wwkk.INSTANCE.getChannelId();
    }
}
