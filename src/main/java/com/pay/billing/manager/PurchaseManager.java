/*
 * Wraps one BillingManager behind a process-wide instance. install creates the instance and
 * registers it with BillingKit, and init builds the client with a listener that fans billing
 * events out to callers. Many public methods forward to the client and turn its BillingResult
 * values into plain integer codes for the caller's listeners. Purchase success and failure go to
 * every general flow callback and then to callbacks stored per key, query completions go to the
 * single global listener, and setup errors go to the listener given to init.
 */
package com.pay.billing.manager;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.pay.billing.BillingEnvironment;
import com.pay.billing.BillingKit;
import com.pay.billing.bean.BiPurchaseInfo;
import com.pay.billing.util.Logger;
import com.pay.billing.manager.listener.GlobalQueryListener;
import com.pay.billing.manager.listener.InitListener;
import com.pay.billing.manager.listener.PurchaseCallback;
import com.pay.billing.manager.listener.PurchaseFlowListener;
import com.pay.billing.manager.listener.QueryListener;
import com.pay.billing.manager.listener.SkuDetailsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Global shortcut uses deploy billing operations
 *
 */
public class PurchaseManager {

    private static final String TAG = "BiPurchaseManager";

    /**
     * Created lazily by install; the null checks before and inside the lock keep two threads from
     * both building an instance.
     */
    private static PurchaseManager instance;

    /**
     * Null until init runs, so every method that forwards to it needs init to have been called
     * first.
     */
    private BillingManager client;
    private PurchaseManager() {
    }

    /**
     * Entrance of Billing
     */
    public static void install() {
        if (instance == null) {
            synchronized (PurchaseManager.class) {
                if (instance == null) {
                    instance = new PurchaseManager();
                }
            }
        }
        // Runs on every install call, not just the first, and hands the same instance to
        // BillingKit each time.
        BillingKit.ToolsHolder.setTools(instance);
    }

    /**
     * Register a callback notified of every purchase flow result.
     *
     * @param callback callback to add
     */
    public void addFlowCallback(PurchaseCallback callback) {
        // The list is created on first registration. Adding the same callback twice registers it
        // twice, so it would then be notified twice per result.
        if (flowCallbacks == null) {
            flowCallbacks = new ArrayList<>();
        }
        flowCallbacks.add(callback);
    }

    public void removeFlowCallback(PurchaseCallback callback) {
        if (flowCallbacks != null) {
            flowCallbacks.remove(callback);
        }
    }

    private List<PurchaseCallback> flowCallbacks;
    /**
     * Lists of callbacks keyed by the string that comes with each purchase result. The map is
     * created in init and read by the purchase handlers after flowCallbacks are notified.
     */
    private Map<String, List<PurchaseCallback>> callbacksBySku;

    /**
     * Launch pay flow of Google pay
     *
     * @param activity Activity to front purchase UI from the caller.
     * @param params   Parameter describes product id and type.
     * @param extend   Extend data passed on to the purchase flow.
     */
    public void launchBillingFlow(Activity activity, com.android.billingclient.api.ProductDetails params, String sku, String extend) {
        client.launchPurchaseFlow(activity, params, sku, extend);
    }

    /**
     * @return true if the billing client is available
     */
    public boolean isConnected() {
        return client.isClientAvailable();
    }

    public void querySkuDetails(String skuType, List<String> skus, final SkuDetailsListener listener) {
        // Unwraps the BillingResult to its integer response code before handing the list to the
        // caller's listener.
        client.querySkuDetails(skuType, skus,
                (responseCode, skuDetailsList) -> listener.onSkuDetailsResult(responseCode.getResponseCode(), skuDetailsList));
    }

    /**
     * Hand a global query listener to the billing client.
     *
     * @param l the callback from caller
     */
    public void registerListener(GlobalQueryListener l) {
        client.queryInAppPurchases(l);
    }

    /**
     * Set by setGlobalListener and read on each query completion; while it is null, query results
     * are dropped after logging.
     */
    private GlobalQueryListener globalListener;

    /**
     * Query purchases of the given type; the listener receives the response code and the type.
     *
     * @param param Query type.
     */
    public void queryPurchases(final String param, final QueryListener listener) {
        // The listener gets the integer response code together with the same type string the
        // method was called with.
        client.acknowledgePurchase(param, billingResult -> listener.onQueryResult(billingResult.getResponseCode(), param));
    }

    public void consume(String purchaseToken, final PurchaseFlowListener listener) {
        client.consumePurchase(purchaseToken, new com.android.billingclient.api.ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String s) {
                int code = result.getResponseCode();
                listener.onFlowResult(code, s);
            }
        });
    }

    public boolean isReady() {
        return client.isConnected();
    }

    public void unregisterListener(GlobalQueryListener listener) {
        client.restorePurchases(listener);
    }

    public void setGlobalListener(GlobalQueryListener globalListener) {
        this.globalListener = globalListener;
    }

    /**
     * @param listener notified when the billing client setup finishes
     */

    public void init(@Nullable InitListener listener) {
        // A second init does nothing, so the listener passed then is never called and the first
        // client's handlers stay in place.
        if (client != null) {
            Logger.debug("BiPurchaseManager has initialized");
            return;
        }
        // Created here, before the client, because the purchase handlers below look up callbacks
        // in this map.
        callbacksBySku = new HashMap<>();
        client = new BillingManager(BillingEnvironment.getInstance().getContext(),
                BillingEnvironment.getInstance().getAppId(), new BillingManager.BillingListener() {
                    @Override
                    public void onError(int code) {
                        // Setup errors reach only the optional InitListener.
                        Logger.warn(TAG, "onBillingClientSetupFinished: " + code);
                        if (listener != null) {
                            listener.onInitFinished(code);
                        }
                    }


                    @Override
                    public void onQueryComplete(int code, List<BiPurchaseInfo> purchaseInfo) {
                        // A nonzero code is only logged; the result is still forwarded to the
                        // global listener with whatever purchase list came with it.
                        if (code != 0) {
                            Logger.warn(TAG, "onGlobalQueryPurchasesFinished: " + code);
                        }
                        if (globalListener != null) {
                            globalListener.onQueryComplete(code, purchaseInfo);
                        }
                    }

                    @Override
                    public void onPurchaseFailed(int code, String s, boolean b) {
                        //invoke common first
                        Logger.warn(TAG, "onPurchaseFlowFailed: " + s + ", resp: " + code + " isShowingGoogleWindow: " + b);
                        // General callbacks run first, then those registered under the string s. A
                        // callback present in both lists is called twice.
                        if (flowCallbacks != null) {
                            for (PurchaseCallback callback : flowCallbacks) {
                                callback.onPurchaseFailed(code, s, b);
                            }
                        }
                        List<PurchaseCallback> purchaseCallbacks = callbacksBySku.get(s);
                        if (purchaseCallbacks != null) {
                            for (PurchaseCallback purchaseCallback : purchaseCallbacks) {
                                purchaseCallback.onPurchaseFailed(code, s, b);
                            }
                        }
                    }


                    @Override
                    public void onPurchaseSuccess(String token, List<BiPurchaseInfo> records) {
                        Logger.warn(TAG, "onPurchasesFlowSuccess: " + token);
                        if (flowCallbacks != null) {
                            for (PurchaseCallback callback : flowCallbacks) {
                                callback.onPurchaseSuccess(token, records);
                            }
                        }
                        // On success, the token is the lookup key into callbacksBySku.
                        List<PurchaseCallback> purchaseCallbacks = callbacksBySku.get(token);
                        if (purchaseCallbacks != null) {
                            for (PurchaseCallback purchaseCallback : purchaseCallbacks) {
                                purchaseCallback.onPurchaseSuccess(token, records);
                            }
                        }
                    }
                });

    }


}
