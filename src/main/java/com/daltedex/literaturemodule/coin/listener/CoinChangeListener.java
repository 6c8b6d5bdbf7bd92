package com.daltedex.literaturemodule.coin.listener;

/**
 * Callbacks carrying the number of coins added or spent.
 */
public interface CoinChangeListener {

    void onCoinAdded(int count);

    void onCoinSpent(int count);

    final class CoinChangeDispatcher {

        public static void dispatchAdded(CoinChangeListener listener, int count) {
        }

        public static void dispatchSpent(CoinChangeListener listener, int count) {
        }
    }
}
