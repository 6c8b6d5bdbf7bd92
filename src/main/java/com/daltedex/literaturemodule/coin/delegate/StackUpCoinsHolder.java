/*
 * Keeps one stack-up coin offer in a static field and exposes it only while it reports itself
 * valid. setInfo initializes a non-null offer before storing it, and every query checks isValid
 * first, so callers get null or false once the offer lapses or is cleared.
 */
package com.daltedex.literaturemodule.coin.delegate;

import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins;
import com.daltedex.jlpurchase.model.JLStackUpCoinsInfo;

import java.util.List;

import kotlin.collections.CollectionsKt;

import app.util.dimen.DimenUtils;

public final class StackUpCoinsHolder {

    private StackUpCoinsHolder() {
    }

    public static final StackUpCoinsHolder INSTANCE = new StackUpCoinsHolder();

    private static JLStackUpCoinsInfo coinsInfo;

    public static void setInfo(JLStackUpCoinsInfo info) {
        if (info != null) {
            info.init();
        }
        coinsInfo = info;
    }

    public static JLStackUpCoinsInfo getInfo() {
        return isValid() ? coinsInfo : null;
    }

    public static boolean isValid() {
        return coinsInfo != null && coinsInfo.isValid();
    }

    public static boolean isShortOf(int cost) {
        int balance = BookCoinDelegate.INSTANCE.getBalance();
        // True only when the BookCoinDelegate balance is below cost and an offer is valid; cost 50
        // with balance 30 gives true.
        return balance < cost && isValid();
    }

    public static boolean exceedsLimit(int cost) {
        return cost > DimenUtils.INSTANCE.dpToPx(120) && isValid();
    }

    public static JLPurchaseSkuBookCoins getSku() {
        if (isValid()) {
            JLStackUpCoinsInfo info = coinsInfo;
            if (info != null) {
                // The offer's step indexes the SKU list; an index past the end yields null instead
                // of throwing.
                List<JLPurchaseSkuBookCoins> skuList = info.getSkuList();
                if (skuList != null)
                    return CollectionsKt.getOrNull(skuList, info.getStep());
            }
        }
        return null;
    }
}
