/*
 * Turns purchases into purchase records once the product details they need are known, and hands
 * each finished record to a RecordCore. A purchase whose details are missing or expired is saved
 * to PurchaseCache and held in an in-memory queue. While that queue is not empty, a repeating
 * timer broadcasts a query request. When details arrive, activateWaiting builds the records and
 * drops those purchases from both the queue and the cache. init must run first, since it creates
 * the stores, reloads purchases left from an earlier run and starts the timer if any exist.
 */
package com.pay.billing.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pay.billing.BillingEnvironment;
import com.pay.billing.FlagHolder;
import com.pay.billing.bean.BiPurchase;
import com.pay.billing.bean.BiPurchaseRecord;
import com.pay.billing.bean.SkuDetailsBean;
import com.pay.billing.util.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class PurchaseRecorder {

    private static final String TAG = "BiPurchaseRecorder";

    /**
     * Cached merchandise detail information.
     */
    private SkuDetailCache recordStore;

    /**
     * The SKU types used to distinguish INAPP and SUBS.
     */
    private SkuTypeCache detailStore;

    /**
     * Purchases waiting for their sku details
     */
    private BlockingQueue<BiPurchase> pendingQueue;

    /**
     * Local cache of the waiting purchases
     */
    private PurchaseCache purchaseCache;

    private Timer queryTimer;
    private RecordCore recordCore;
    private Context context;

    public boolean hasPending() {
        // Reads the queue created in init, so calling this earlier fails on a null queue.
        return pendingQueue.size() > 0;
    }

    private PurchaseRecorder() {
    }

    public boolean hasValidEntitlement(String sku) {
        SkuDetailsBean detail = recordStore.loadSkuDetail(sku);
        // No stored detail counts as no entitlement.
        return detail != null && !detail.isExpired();
    }

    public void init(Context context) {
        this.context = context;
        recordStore = new SkuDetailCache(context);
        pendingQueue = new LinkedBlockingDeque<>();
        purchaseCache = new PurchaseCache(context);
        detailStore = new SkuTypeCache(context);

        List<BiPurchase> cachedPayments = purchaseCache.loadAll();
        if (cachedPayments != null && !cachedPayments.isEmpty()) {
            // Cached purchases re-enter the queue before the timer check below, so leftovers from
            // an earlier run trigger a query after the medium interval.
            pendingQueue.addAll(cachedPayments);
        }
        if (hasPending()) {
            long seconds = BillingEnvironment.getInstance().getConfig().getMediumInterval();

            Logger.warn(TAG, "requestActiveQueryDetailTimerTask , after seconds " + seconds);

            scheduleQuery(seconds);
        } else {
            Logger.warn(TAG, "init: no history cache of query detail pay");
        }

        // Started last; tryCreateRecord enqueues into this core, so records can only be built once
        // init has completed.
        recordCore = new RecordCore();
        recordCore.start(context);
    }

    /**
     * Add new SkuDetails to memory cache
     *
     * @param skuDetailsList sku provides more useful system information
     */
    public void addRecords(List<SkuDetailsBean> skuDetailsList) {
        if (skuDetailsList == null) {
            return;
        }
        for (SkuDetailsBean skuDetails : skuDetailsList) {
            addRecord(skuDetails);
        }
    }

    /**
     * Divide the skus of the waiting purchases into two categories according to the stored sku types,
     * so they can be queried separately
     *
     * @param inApps bucket that receives inApp skus
     * @param subs   bucket that receives subs skus
     */
    public void splitSkus(Set<String> inApps, Set<String> subs) {
        if (inApps == null || subs == null) {
            return;
        }
        for (BiPurchase purchase : pendingQueue) {
            String value = getValue(purchase.getProductId());
            // Any type other than subs, including a sku with no stored type, goes into the inApps
            // set. Both are sets, so several purchases of one sku add it only once.
            if (TextUtils.equals("subs", value)) {
                //subs
                subs.add(purchase.getProductId());
            } else {
                inApps.add(purchase.getProductId());
            }
        }
    }

    /**
     * Commit new purchase and try to create record, or wait for execution of the next sku query
     *
     * @param puo puo that attempt in to commit
     */
    public void commitPurchase(BiPurchase puo) {
        // The duplicate check by order id covers waiting purchases only; an order that has already
        // become a record is not remembered here.
        for (BiPurchase value : pendingQueue) {
            if (TextUtils.equals(value.getOrderId(), puo.getOrderId())) {
                //discard
                Logger.debug("pay exist in mWaitingSkuDetailQueue, discard:" + value.getOrderId());
                return;
            }
        }

        SkuDetailsBean detailsBean = recordStore.loadSkuDetail(puo.getProductId());
        // When details are missing or expired, the purchase is persisted first so it survives a
        // restart, and the timer is asked to start at the long interval. If the timer already
        // runs, its existing schedule is kept.
        if (!tryCreateRecord(puo, detailsBean)) {
            Logger.info(TAG, "commitNewRecordTask failed, add to pay cache");
            purchaseCache.save(puo);
            pendingQueue.offer(puo);
            long second = BillingEnvironment.getInstance().getConfig().getLongInterval();
            scheduleQuery(second);
        }
    }

    private boolean tryCreateRecord(BiPurchase purchase, SkuDetailsBean details) {
        // Expired details are treated like missing ones, so a record is never built from stale
        // details.
        if (details == null || details.isExpired()) {
            return false;
        }
        BiPurchaseRecord record = new BiPurchaseRecord();
        record.copyFrom(purchase);
        record.copyFrom(details);
        Logger.info(TAG, "add task to record core");
        recordCore.enqueue(record);
        return true;
    }

    public void saveValue(String key, String value) {
        detailStore.saveSkuType(key, value);
    }

    public String getValue(String key) {
        return detailStore.getSkuType(key);
    }

    public void addRecord(SkuDetailsBean detailsBean) {
        // The fetch time is set to now each time details are stored, so re-adding a detail
        // refreshes its stamp.
        detailsBean.setFetchTime(System.currentTimeMillis());
        recordStore.saveSkuDetail(detailsBean);
    }

    /**
     * Trigger task for activating waiting sku
     * @param detailsList the list used to filled the details
     */
    public void activateWaiting(List<SkuDetailsBean> detailsList) {
        if (detailsList == null || pendingQueue == null) {
            return;
        }
        // Counts records created across all details. For example, two waiting purchases of one sku
        // and one detail for that sku give a count of 2, and both purchases leave the queue and
        // the cache.
        int count = 0;
        for (SkuDetailsBean detailsBean: detailsList) {
            Iterator<BiPurchase> iterator = pendingQueue.iterator();
            while (iterator.hasNext()) {
                BiPurchase value = iterator.next();
                if (TextUtils.equals(detailsBean.getProductId(), value.getProductId())) {
                    boolean success = tryCreateRecord(value, detailsBean);
                    if (success) {
                        purchaseCache.remove(value.getOrderId());
                        iterator.remove();
                        count++;
                    }
                }
            }
        }
        Logger.info(TAG, "activeWaitingSkuDetailTask: " + count);
    }


    public void scheduleQuery(long delaySeconds) {
        // Only one timer exists at a time; a later call while it runs leaves the first delay and
        // interval unchanged.
        if (queryTimer == null) {
            long second = BillingEnvironment.getInstance().getConfig().getLongInterval();
            Logger.info(TAG, String.format("mActiveQueryTimer schedule after seconds: %d, loop interval:%d ", delaySeconds, second));
            queryTimer = new Timer();
            // Seconds are converted to milliseconds. With a delay of 30 and a long interval of
            // 600, the first run is after 30000 ms and later runs come every 600000 ms.
            queryTimer.schedule(new QueryTask(), delaySeconds * 1000, second * 1000);
        } else {
            Logger.info(TAG, "mActiveQueryTimer already running ");
        }
    }

    private class QueryTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer's thread. On every tick while purchases wait, it sets the
            // FlagHolder flag and broadcasts the query action.
            if (hasPending()) {
                Logger.warn(PurchaseRecorder.getTag(), "isWaitingDetailTaskExist, send query broadcast");
                FlagHolder.setFlag(true);
                Intent intent = new Intent("action_query_waiting_sku_detail");
                context.sendBroadcast(intent);
            } else {
                // Once the queue is empty, the timer is cancelled and cleared, so the next
                // scheduleQuery call starts a new one.
                queryTimer.cancel();
                queryTimer = null;
                Logger.warn(PurchaseRecorder.getTag(), "QueryDetailTaskTimerTask finish");
            }
        }
    }

    public static String getTag() {
        return TAG;
    }

    public static PurchaseRecorder getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Holder defers creating the instance until getInstance is first called, and class
     * initialization makes that creation happen once.
     */
    private static class Holder {
        private static PurchaseRecorder INSTANCE = new PurchaseRecorder();
    }
}
