/*
 * Wraps a Play Billing client so callers can query purchases, restore subscriptions, fetch product
 * details, launch a purchase flow, and consume or acknowledge purchases. Each request is a
 * PendingTask that runWhenConnected runs at once when connected, queues while a connection is
 * under way, or hands to a new connection otherwise. connectionState and the lock-guarded
 * pendingTasks list are the state shared by runWhenConnected, startConnection and onConnectFailed.
 * Purchase outcomes arrive through billingListenerInternal, which feeds analytics,
 * PurchaseRecorder and the BillingListener. After the first successful setup, a broadcast receiver
 * is registered through RegisterReceiverAspect so a later broadcast can re-query product details
 * for the recorder.
 */
package com.pay.billing.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.daltedex.literature.receiver.RegisterReceiverAspect;
import com.pay.billing.FlagHolder;
import com.pay.billing.BillingEnvironment;
import com.pay.billing.analytics.DpRecorder;
import com.pay.billing.bean.BiPurchase;
import com.pay.billing.bean.BiPurchaseInfo;
import com.pay.billing.bean.SkuDetailsBean;
import com.pay.billing.manager.listener.GlobalQueryListener;
import com.pay.billing.util.Logger;
import com.pay.billing.util.MccUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * One instance serves the product type given at construction; billingType labels the purchases
 * converted in notifyQueryResult and in billingListenerInternal.
 */
class BillingManager {
    private static final String TAG = "BillingManager";
    /**
     * Join-point descriptors built once in the static initializer and reused for every
     * registration: registerWithFlagsPart backs the API 33+ branch and registerPart backs the
     * older one.
     */
    private static JoinPoint.StaticPart registerWithFlagsPart;
    private static JoinPoint.StaticPart registerPart;
    private Context context;
    private BillingClient billingClient;
    private String billingType;
    private BillingListener listener;
    /**
     * 0 before any connection and after a failure or disconnect, 1 while startConnection waits for
     * setup, 2 once setup returned code 0; runWhenConnected branches on these three values.
     */
    private int connectionState = 0;
    /**
     * Tasks submitted while connecting: created lazily, guarded by lock, drained after a
     * successful setup, and cleared without their onFailure when the connection fails.
     */
    private List<PendingTask> pendingTasks;
    /**
     * -1 until the first setup callback, then the last setup response code.
     */
    private int setupResponseCode = -1;
    private boolean restoring;
    /**
     * This instance's latest purchase flow number, copied from the static purchaseCounter;
     * purchase updates are handled only while the two are equal, or while restoring is set.
     */
    private int purchaseSeq = 0;
    /**
     * Launch time of the current flow, 0 when none; billingListenerInternal uses it to judge how
     * soon a failure followed the launch.
     */
    private long lastPurchaseTime;
    /**
     * Product id of the flow in progress, used when an update carries no purchases; reset to ""
     * after each handled update or launch failure.
     */
    private String pendingSku;
    private BroadcastReceiver skuReceiver;
    private final Object lock = new Object();

    /**
     * Shared by all instances, so a launch on one instance makes the others ignore purchase
     * updates. For example, A launches (counter 1), then B launches (counter 2), and A's listener
     * then skips updates because 1 != 2.
     */
    private static int purchaseCounter = 0;

    static {
        initJoinPointParts();
    }

    public BillingManager(@NonNull Context context, String skuType, BillingListener listener) {
        this.context = context;
        this.billingType = skuType;
        this.listener = listener;

        BillingClient.Builder builder = BillingClient.newBuilder(context);
        // Every purchase update from this client goes to billingListenerInternal.
        builder.setListener(billingListenerInternal);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        Logger.info(TAG, "Starting setup.");
        // This task runs only when the first setup returns 0: it registers the broadcast receiver
        // and passes setupResponseCode to listener.onError. A failed setup calls the empty
        // onFailure and leaves connectionState at 0, so the next request reconnects.
        startConnection(new PendingTask() {
            @Override
            public void run() {
                if (billingClient != null) {
                    Logger.info(TAG, "Setup successful. Querying inventory.");
                    registerSkuReceiver();
                    if (listener != null) {
                        listener.onError(setupResponseCode);
                    }
                } else {
                    Logger.info(TAG, "Setup successful. But BillingClient is null.");
                }
            }

            @Override
            public void onFailure(int responseErr) {
            }
        });
    }

    // Describes the two registerReceiver call sites that are routed through RegisterReceiverAspect
    private static void initJoinPointParts() {
        Factory factory = new Factory("SourceFile", BillingManager.class);
        registerWithFlagsPart = factory.makeSJP("method-call",
                factory.makeMethodSig("401", "registerReceiver", "android.content.Context",
                        "android.content.BroadcastReceiver:android.content.IntentFilter:int", "arg0:arg1:arg2", "",
                        "android.content.Intent"), 39);
        registerPart = factory.makeSJP("method-call",
                factory.makeMethodSig("401", "registerReceiver", "android.content.Context",
                        "android.content.BroadcastReceiver:android.content.IntentFilter", "arg0:arg1", "",
                        "android.content.Intent"), 41);
    }

    private PurchaseRecorder getPurchaseCache() {
        return PurchaseRecorder.getInstance();
    }

    /**
     * Gates BI recording: recordPurchase and the caching done in querySkuDetailsInternal do
     * nothing for the recorder while the config is disabled.
     */
    private boolean isBiEnabled() {
        return BillingEnvironment.getInstance().getConfig().isEnabled();
    }

    /**
     * Returning to state 0 makes the next runWhenConnected start a fresh connection; queued tasks
     * are dropped, and only the task passed to startConnection receives onFailure.
     */
    private void onConnectFailed() {
        Logger.e(TAG, "onConnectFailed");
        connectionState = 0;
        synchronized (lock) {
            if (pendingTasks != null) {
                pendingTasks.clear();
            }
        }
    }

    /**
     * The receiver object is created once and reused. On its broadcast it re-queries details for
     * the products that PurchaseRecorder.splitSkus returns, with in-app and subscription products
     * split into separate sets.
     */
    @SuppressLint("WrongConstant")
    private void registerSkuReceiver() {
        if (context == null) {
            return;
        }
        if (skuReceiver == null) {
            skuReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (TextUtils.equals(intent.getAction(), "action_query_waiting_sku_detail")) {
                        // FlagHolder works as a one-shot gate: the first broadcast clears it, and
                        // later broadcasts are skipped until the flag is set true again outside
                        // this class.
                        if (!FlagHolder.isFlag()) {
                            Logger.info(TAG, "onReceive ACTION_QUERY_WAITING_SKU_DETAIL, repeat, skipping");
                            return;
                        }
                        Logger.info(TAG, "onReceive ACTION_QUERY_WAITING_SKU_DETAIL, continue");
                        FlagHolder.setFlag(false);
                        // Separate requests are needed because each details request carries a
                        // single product type. With save and activate both true, results are
                        // cached, and activateWaiting runs on them when BI is on.
                        Set<String> skuIn = new CopyOnWriteArraySet<>();
                        Set<String> skuSubs = new CopyOnWriteArraySet<>();
                        getPurchaseCache().splitSkus(skuIn, skuSubs);
                        if (!skuIn.isEmpty()) {
                            List<String> skuList = new ArrayList<>();
                            skuList.addAll(skuIn);
                            // No listener is passed; the results only feed PurchaseRecorder.
                            querySkuDetailsInternal("inapp", skuList, null, true, true);
                        }
                        if (!skuSubs.isEmpty()) {
                            List<String> skuList = new ArrayList<>();
                            skuList.addAll(skuSubs);
                            querySkuDetailsInternal("subs", skuList, null, true, true);
                        }
                    }
                }
            };
        }
        IntentFilter iff = new IntentFilter("action_query_waiting_sku_detail");
        // registerReceiver calls are routed through RegisterReceiverAspect
        try {
            // API 33 and above use the overload that takes flags; RECEIVER_NOT_EXPORTED stops
            // other apps from delivering this action to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Context ctx = context;
                BroadcastReceiver receiver = skuReceiver;
                // The state array order (manager, context, receiver, filter, boxed flags, join
                // point) must match the indices that QueryReceiverJoinPoint.run reads, or its
                // casts fail.
                JoinPoint joinPoint = Factory.makeJP(registerWithFlagsPart, this, ctx,
                        new Object[]{receiver, iff, Conversions.intObject(Context.RECEIVER_NOT_EXPORTED)});
                RegisterReceiverAspect aspect = new RegisterReceiverAspect();
                Object[] state = {this, ctx, receiver, iff, Conversions.intObject(Context.RECEIVER_NOT_EXPORTED), joinPoint};
                aspect.aroundRegisterReceiver(new QueryReceiverJoinPoint(state).linkClosureAndJoinPoint(4112));
            } else {
                Context ctx = context;
                BroadcastReceiver receiver = skuReceiver;
                // Five entries here, without flags, in the order that ReceiverJoinPoint.run reads
                // them.
                JoinPoint joinPoint = Factory.makeJP(registerPart, this, ctx, receiver, iff);
                RegisterReceiverAspect aspect = new RegisterReceiverAspect();
                Object[] state = {this, ctx, receiver, iff, joinPoint};
                aspect.aroundRegisterReceiver(new ReceiverJoinPoint(state).linkClosureAndJoinPoint(4112));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Called from QueryReceiverJoinPoint.run once the aspect proceeds, and performs the actual
     * registration; _this and joinPoint are carried along but not used here.
     */
    static final Intent registerReceiverWithFlags(BillingManager _this, Context ctx, BroadcastReceiver br, IntentFilter iff, int flags, JoinPoint joinPoint) {
        return ctx.registerReceiver(br, iff, flags);
    }

    /**
     * Called from ReceiverJoinPoint.run on devices below API 33.
     */
    static final Intent registerReceiverPlain(BillingManager _this, Context ctx, BroadcastReceiver br, IntentFilter iff, JoinPoint joinPoint) {
        return ctx.registerReceiver(br, iff);
    }

    /**
     * Queries only subscription purchases. Success records a restore-success event and hands the
     * list to notifyQueryResult; failure records the code and gives queryListener that code with a
     * null list.
     */
    public void restorePurchases(GlobalQueryListener queryListener) {
        PendingTask requestTask = new PendingTask() {
            @Override
            public void run() {
                QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();
                builder.setProductType("subs");
                QueryPurchasesParams params = builder.build();
                billingClient.queryPurchasesAsync(params, (result, list) -> handleRestoreResult(queryListener, result, list));
            }

            private void handleRestoreResult(GlobalQueryListener queryListener, BillingResult result, List<Purchase> purchases) {
                int resultCode = result.getResponseCode();
                Map<String, String> properties = new HashMap<>();
                if (resultCode == 0) {
                    properties.put("record", "1");
                    DpRecorder.getInstance().trackInternal("mwk_purchase_restore_success", properties, false);
                    notifyQueryResult(resultCode, purchases, queryListener);
                } else {
                    properties.put("record", resultCode + "");
                    DpRecorder.getInstance().trackInternal("mwk_purchase_restore_fail", properties, false);
                    if (queryListener != null) {
                        queryListener.onQueryResult(resultCode, null);
                    }
                    Logger.warn(TAG, "Got an error response trying to query subscription purchases");
                }
            }

            // Reached when the connection cannot be made. The analytics record holds "10000",
            // while the listener gets the code from startConnection, which is 3.
            @Override
            public void onFailure(int responseCode) {
                Map<String, String> properties = new HashMap<>();
                properties.put("record", "10000");
                DpRecorder.getInstance().trackInternal("mwk_purchase_restore_fail", properties, false);
                if (queryListener != null) {
                    queryListener.onQueryResult(responseCode, null);
                }
            }
        };
        runWhenConnected(requestTask);
    }

    public boolean isConnected() {
        return connectionState == 2;
    }

    public boolean isClientAvailable() {
        return billingClient != null;
    }

    /**
     * Chains two queries: in-app purchases first, then, when subscriptions are supported,
     * subscription purchases appended to the in-app list, so the callbacks see one combined list.
     */
    public void queryInAppPurchases(final GlobalQueryListener queryListener) {
        PendingTask requestTask = new PendingTask() {

            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();
                builder.setProductType("inapp");
                QueryPurchasesParams params = builder.build();
                billingClient.queryPurchasesAsync(params, (result, list) -> onInAppPurchasesQueried(startTime, queryListener, result, list));
            }

            private void onInAppPurchasesQueried(final long startTime, GlobalQueryListener queryListener, BillingResult result, List<Purchase> purchaseRecords) {
                Logger.info(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                final int resultCode = result.getResponseCode();

                // Subscription support is checked only after the in-app result arrives. Without
                // support the in-app code alone decides, and notifyQueryResult drops non-zero
                // codes, so an in-app code of 6, for example, reaches neither listener.
                if (isSubscriptionSupported()) {
                    QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();
                    builder.setProductType("subs");
                    QueryPurchasesParams params = builder.build();
                    billingClient.queryPurchasesAsync(params, (subsResult, list) -> onSubsPurchasesQueried(
                            startTime, purchaseRecords, resultCode, queryListener, subsResult, list));
                } else if (result.getResponseCode() == 0) {
                    Logger.info(TAG, "Skipped subscription purchases query since they are not supported");
                    notifyQueryResult(resultCode, purchaseRecords, queryListener);
                } else {
                    Logger.e(TAG, "queryPurchases() got an error response code: " + result.getResponseCode());
                    notifyQueryResult(resultCode, purchaseRecords, queryListener);
                }
            }

            private void onSubsPurchasesQueried(
                    final long startTime, List<Purchase> inApps, int inAppCode, GlobalQueryListener queryListener, BillingResult result, List<Purchase> subPurchases
            ) {
                Logger.info(TAG, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                // notifyQueryResult receives the subscription code, so the combined list is
                // delivered only when that code is 0.
                final int resultCode = result.getResponseCode();
                Map<String, String> properties = new HashMap<>();
                if (resultCode == 0) {
                    properties.put("record", "1");
                    DpRecorder.getInstance().trackInternal("mwk_purchase_restore_success", properties, false);
                    // inApps is the list from the in-app callback, and the subscriptions are added
                    // to it in place.
                    inApps.addAll(subPurchases);
                } else {
                    properties.put("record", inAppCode + "");
                    DpRecorder.getInstance().trackInternal("mwk_purchase_restore_fail", properties, false);
                    Logger.warn(TAG, "Got an error response trying to query subscription purchases");
                }
                notifyQueryResult(resultCode, inApps, queryListener);
            }

            @Override
            public void onFailure(int responseErr) {
                Map<String, String> properties = new HashMap<>();
                properties.put("record", "10000");
                DpRecorder.getInstance().trackInternal("mwk_purchase_restore_fail", properties, false);
                if (queryListener != null) {
                    queryListener.onQueryResult(responseErr, null);
                }
            }
        };
        runWhenConnected(requestTask);
    }

    /**
     * With state 2 the task runs now; with state 1 it is queued under lock until setup finishes;
     * otherwise a new connection starts and this task becomes the one run on success.
     */
    private void runWhenConnected(PendingTask requestTask) {
        if (isConnected()) {
            requestTask.run();
        } else if (connectionState == 1) {
            synchronized (lock) {
                if (pendingTasks == null) {
                    pendingTasks = new ArrayList<>();
                }
                pendingTasks.add(requestTask);
            }
        } else {
            startConnection(requestTask);
        }
    }

    /**
     * purchaseSeq, the recorder entry for the sku and pendingSku are set before the task runs, so
     * they hold even if the connection fails. Bumping the shared counter makes this flow the only
     * one whose updates are handled.
     */
    public void launchPurchaseFlow(Activity activity, ProductDetails skuDetails, String accountId, String origin) {
        String sku = skuDetails.getProductId();
        DpRecorder.getInstance().setOrigin(origin);
        Map<String, String> properties = new HashMap<>();
        properties.put("product_id", sku);
        DpRecorder.getInstance().trackWithParams("mwk_purchase_clicked", properties);
        PendingTask requestTask;
        purchaseSeq = ++purchaseCounter;
        getPurchaseCache().saveValue(sku, accountId);
        pendingSku = sku;
        requestTask = new PendingTask() {
            @Override
            public void run() {
                // The time is taken when the flow is about to launch, not when the method was
                // called, so the 300 ms window in billingListenerInternal starts here.
                lastPurchaseTime = System.currentTimeMillis();
                // Without a valid entitlement for the sku, a details request with save set and no
                // listener is issued only to cache the details; the launch below does not wait for
                // it.
                if (!getPurchaseCache().hasValidEntitlement(sku)) {
                    List<String> skus = new ArrayList<>();
                    skus.add(sku);
                    querySkuDetailsInternal(accountId, skus, null, true, false);
                }
                // Takes the first non-empty offer token, which is applied only to subscription
                // products; notSet ends true only when setOfferToken was called.
                String offerToken = "";
                Boolean notSet = false;
                if (skuDetails.getSubscriptionOfferDetails() != null) {
                    for (ProductDetails.SubscriptionOfferDetails offerDetails : skuDetails.getSubscriptionOfferDetails()) {
                        if (!TextUtils.isEmpty(offerDetails.getOfferToken())) {
                            offerToken = offerDetails.getOfferToken();
                            break;
                        }
                    }
                }
                List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
                BillingFlowParams.ProductDetailsParams.Builder productBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                productBuilder.setProductDetails(skuDetails);
                if (!TextUtils.isEmpty(offerToken)) {
                    if (TextUtils.equals(skuDetails.getProductType(), "subs")) {
                        notSet = true;
                        productBuilder.setOfferToken(offerToken);
                    }
                }
                productDetailsParams.add(productBuilder.build());
                Map<String, String> properties = new HashMap<>();
                properties.put("product_id", sku);
                properties.put("billingType", accountId);
                properties.put("product_type", skuDetails.getProductType());
                properties.put("offer_token", offerToken);
                properties.put("setOfferToken", notSet.toString());
                properties.put("origin", origin);
                DpRecorder.getInstance().trackInternal("mwk_purchase_start", properties, false);

                BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
                flowBuilder.setProductDetailsParamsList(productDetailsParams);
                BillingFlowParams params = flowBuilder.build();

                // The returned code only tells whether the purchase screen could be shown; the
                // purchase outcome arrives later through billingListenerInternal.
                BillingResult result = billingClient.launchBillingFlow(activity, params);
                int responseCode = result.getResponseCode();
                Logger.info(TAG, "initiatePurchaseFlow run: code " + responseCode + ", msg: " + result.getDebugMessage());
                // A launch error resets the flow state and reports onPurchaseFailed with false as
                // its third argument.
                if (responseCode != 0) {
                    pendingSku = "";
                    lastPurchaseTime = 0;
                    if (listener != null) {
                        listener.onPurchaseFailed(responseCode, sku, false);
                    }

                    Map<String, String> properties2 = new HashMap<>();
                    properties2.put("product_id", sku);
                    properties2.put("record", responseCode + "");
                    properties2.put("origin", origin);
                    properties2.put("message", result.getDebugMessage());
                    DpRecorder.getInstance().trackInternal("mwk_purchase_fail", properties2, false);
                } else {
                    Map<String, String> properties2 = new HashMap<>();
                    properties2.put("product_id", sku);
                    properties2.put("origin", origin);
                    DpRecorder.getInstance().trackInternal("mwk_purchase_shown", properties2, false);
                }
            }

            // Runs when the connection fails before launch: it clears pendingSku and reports the
            // connection code, 3, with false as the third argument.
            @Override
            public void onFailure(int responseCode) {
                Map<String, String> properties2 = new HashMap<>();
                properties2.put("product_id", sku);
                properties2.put("record", "10000");
                properties2.put("origin", origin);
                DpRecorder.getInstance().trackInternal("mwk_purchase_fail", properties2, false);
                pendingSku = "";
                if (listener != null) {
                    listener.onPurchaseFailed(responseCode, sku, false);
                }
            }
        };

        runWhenConnected(requestTask);
    }

    /**
     * Any code other than 0 from the subscriptions feature check counts as unsupported and is
     * logged.
     */
    public boolean isSubscriptionSupported() {
        int responseCode = billingClient.isFeatureSupported("subscriptions").getResponseCode();
        if (responseCode != 0) {
            Logger.e(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    /**
     * Sets state 1 and opens the client connection. Code 0 sets state 2, runs task, then drains
     * pendingTasks. Any other code, a disconnect or a thrown exception resets through
     * onConnectFailed and calls task.onFailure(3); 3 is BILLING_UNAVAILABLE among Play Billing
     * response codes.
     */
    public void startConnection(PendingTask task) {
        // A task passed while in this state is neither run nor queued; runWhenConnected avoids
        // this by queuing while the state is 1.
        if (connectionState == 1) { // in connecting, skip
            return;
        }
        connectionState = 1;
        try {
            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    int responseCode = result.getResponseCode();
                    Logger.info(TAG, "Setup finished. Response code: " + responseCode);
                    setupResponseCode = responseCode;
                    if (responseCode == 0) {
                        // State 2 is set before any task runs, so requests issued from inside a
                        // task run immediately instead of queuing.
                        connectionState = 2;
                        task.run();
                        List<PendingTask> realPendingTasks = null;
                        // The queue is copied and cleared under lock, then run outside it, so the
                        // lock is not held while tasks call into the client.
                        synchronized (lock) {
                            if (pendingTasks != null && !pendingTasks.isEmpty()) {
                                realPendingTasks = new ArrayList<>();
                                realPendingTasks.addAll(pendingTasks);
                                pendingTasks.clear();
                            }
                        }
                        if (realPendingTasks != null && !realPendingTasks.isEmpty()) {
                            for (PendingTask pendingTask : realPendingTasks) {
                                pendingTask.run();
                            }
                            realPendingTasks.clear();
                        }
                    } else {
                        onConnectFailed();
                        task.onFailure(3);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    onConnectFailed();
                    task.onFailure(3);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            onConnectFailed();
            task.onFailure(3);
        }
    }

    public void querySkuDetails(String billingType, List<String> skuIds, ProductDetailsResponseListener listener) {
        querySkuDetailsInternal(billingType, skuIds, listener, false, false);
    }

    /**
     * Every id is requested with the one product type given. save wraps successful results as
     * SkuDetailsBean and adds them to PurchaseRecorder when BI is enabled, and activate also
     * passes them to activateWaiting. The caller's listener, if any, always receives the raw
     * result.
     */
    private void querySkuDetailsInternal(String billingType, List<String> skuIds, ProductDetailsResponseListener queryDetailsListener, boolean save, boolean activate) {
        PendingTask requestTask = new PendingTask() {
            @Override
            public void run() {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String skuId : skuIds) {
                    QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
                    productBuilder.setProductId(skuId);
                    productBuilder.setProductType(billingType);
                    productList.add(productBuilder.build());
                }
                QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
                builder.setProductList(productList);
                QueryProductDetailsParams queryProductDetailsParams = builder.build();
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, (result, list) -> onProductDetails(save, activate, queryDetailsListener, result, list));
            }

            private void onProductDetails(boolean cache, boolean activateWaiting, ProductDetailsResponseListener queryDetailsListener, BillingResult result, List<ProductDetails> skuDetails) {
                // A code of 0 with a null details list still hands an empty list to the recorder.
                if (result.getResponseCode() == 0 && cache) {
                    List<SkuDetailsBean> list = new ArrayList<>();
                    if (skuDetails != null) {
                            for (ProductDetails skuDetail : skuDetails) {
                                list.add(new SkuDetailsBean(skuDetail));
                            }
                        }
                    if (isBiEnabled()) {
                        PurchaseRecorder.getInstance().addRecords(list);
                        if (activateWaiting) {
                            PurchaseRecorder.getInstance().activateWaiting(list);
                        }
                    }
                }
                if (queryDetailsListener != null) {
                    queryDetailsListener.onProductDetailsResponse(result, skuDetails);
                }
            }

            // Gives the listener a BillingResult built from the connection failure code, with a
            // null details list.
            @Override
            public void onFailure(int responseCode) {
                if (queryDetailsListener != null) {
                    BillingResult.Builder builder = BillingResult.newBuilder();
                    builder.setResponseCode(responseCode);
                    BillingResult result = builder.build();
                    queryDetailsListener.onProductDetailsResponse(result, null);
                }
            }
        };
        runWhenConnected(requestTask);
    }

    /**
     * The listener is called without a null check on both paths, so callers must pass one; on
     * connection failure it receives a result holding the failure code together with the original
     * token.
     */
    public void consumePurchase(String purchaseToken, ConsumeResponseListener listener) {
        PendingTask requestTask = new PendingTask() {
            @Override
            public void run() {
                ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                builder.setPurchaseToken(purchaseToken);
                ConsumeParams params = builder.build();
                billingClient.consumeAsync(params, listener);
            }

            @Override
            public void onFailure(int responseCode) {
                BillingResult.Builder builder = BillingResult.newBuilder();
                builder.setResponseCode(responseCode);
                BillingResult result = builder.build();
                listener.onConsumeResponse(result, purchaseToken);
            }
        };
        runWhenConnected(requestTask);
    }

    /**
     * Same pattern as consumePurchase: the listener must be non-null, and a connection failure
     * reaches it as a result built from the failure code.
     */
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener) {
        PendingTask requestTask = new PendingTask() {
            @Override
            public void run() {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchaseToken);
                AcknowledgePurchaseParams params = builder.build();
                billingClient.acknowledgePurchase(params, listener);
            }

            @Override
            public void onFailure(int responseCode) {
                BillingResult.Builder builder = BillingResult.newBuilder();
                builder.setResponseCode(responseCode);
                BillingResult result = builder.build();
                listener.onAcknowledgePurchaseResponse(result);
            }
        };
        runWhenConnected(requestTask);
    }

    /**
     * Only successful queries are delivered: with a null client or a non-zero code it logs and
     * returns without calling either listener. Otherwise the list converted with billingType goes
     * to the instance listener first, then to the per-call callback.
     */
    private void notifyQueryResult(int resultCode, List<Purchase> purchaseRecords, GlobalQueryListener callback) {
        if (billingClient == null || resultCode != 0) {
            Logger.e(TAG, "Billing client was null or result code (" + resultCode + ") was bad - quitting");
            return;
        }
        Logger.info(TAG, "Query inventory was successful.");

        List<BiPurchaseInfo> convertList = PurchaseConverter.convert(purchaseRecords, billingType, true);
        if (listener != null) {
            listener.onQueryComplete(resultCode, convertList);
        }
        if (callback != null) {
            callback.onQueryResult(resultCode, convertList);
        }
    }

    // Rethrows checked throwables from the receiver aspect unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A unit of deferred billing work: run is called once the client is connected, and onFailure
     * with a response code when the connection cannot be made.
     */
    private interface PendingTask {
        void run();
        void onFailure(int responseCode);
    }

    /**
     * onPurchaseSuccess and onPurchaseFailed come from purchase updates and launch failures,
     * onQueryComplete from notifyQueryResult, and onError receives the first setup's response
     * code.
     */
    public interface BillingListener {
        void onPurchaseSuccess(String skuId, List<BiPurchaseInfo> purchaseList);
        void onQueryComplete(int resultCode, List<BiPurchaseInfo> purchaseList);
        void onPurchaseFailed(int responseCode, String skuId, boolean refreshed);
        void onError(int responseCode);
    }

    /**
     * Only the first purchase and its first product feed analytics and recordPurchase, while the
     * success callback receives the whole converted list.
     */
    private PurchasesUpdatedListener billingListenerInternal = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseRecords) {
            int resultCode = result.getResponseCode();
            // An ignored update leaves pendingSku and lastPurchaseTime as they were.
            if (restoring || purchaseSeq == purchaseCounter) {
                if (resultCode == 0) {
                    String purchaseSkuId = "";
                    if (purchaseRecords != null && !purchaseRecords.isEmpty()) {
                        Purchase purchase = purchaseRecords.get(0);
                        purchaseSkuId = purchase.getProducts().get(0);
                        recordPurchase(purchase);
                        Map<String, String> properties2 = new HashMap<>();
                        properties2.put("order_id", purchase.getOrderId());
                        properties2.put("product_id", purchaseSkuId);
                        DpRecorder.getInstance().trackWithParams("mwk_purchase_success", properties2);
                    }

                    if (listener != null) {
                        // A successful update with no purchases falls back to pendingSku for the
                        // reported id.
                        String callbackId = TextUtils.isEmpty(purchaseSkuId) ? pendingSku : purchaseSkuId;
                        listener.onPurchaseSuccess(callbackId, PurchaseConverter.convert(purchaseRecords, billingType, false));
                    }
                } else {
                    Map<String, String> properties = new HashMap<>();
                    if (purchaseRecords != null && !purchaseRecords.isEmpty()) {
                        Purchase purchase = purchaseRecords.get(0);
                        // order_id is added only when the first purchase contains the pending
                        // product.
                        if (pendingSku != null) {
                            if (purchase.getProducts().contains(pendingSku)) {
                                properties.put("order_id", purchase.getOrderId());
                            }
                        }
                    }

                    properties.put("product_id", pendingSku == null ? "" : pendingSku);
                    properties.put("record", resultCode + "");
                    properties.put("message", result.getDebugMessage());
                    DpRecorder.getInstance().trackWithParams("mwk_purchase_fail", properties);

                    if (listener != null) {
                        // True when no launch time is recorded or more than 300 ms have passed
                        // since launch. For example, a failure 120 ms after launch gives false,
                        // and one 5 s after gives true.
                        boolean skipCallBack = lastPurchaseTime == 0 || System.currentTimeMillis() - lastPurchaseTime > 300L;
                        listener.onPurchaseFailed(resultCode, pendingSku, skipCallBack);
                    }
                }
                // Cleared after each handled update so a later update cannot reuse this flow's
                // product or time.
                pendingSku = "";
                lastPurchaseTime = 0;
            }
        }
    };

    private void recordPurchase(Purchase purchase) {
        if (!isBiEnabled()) {
            return;
        }
        // Nothing is committed when BI is disabled, for a null purchase, or when purchase.getOriginalJson() is
        // empty. The MCC is attached before the commit.
        if (purchase != null && !TextUtils.isEmpty(purchase.getOriginalJson())) {
            BiPurchase biPurchase = new BiPurchase();
            biPurchase.copyFrom(purchase);
            biPurchase.setMcc(MccUtils.getMcc(context));
            getPurchaseCache().commitPurchase(biPurchase);
        }
    }
}
