package com.pay.billing.manager.listener;

/** Told when the billing client could not be set up (the response code). */
public interface InitListener {
    void onInitFinished(int code);
}
