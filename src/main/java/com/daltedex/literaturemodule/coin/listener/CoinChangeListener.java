package com.daltedex.literaturemodule.coin.listener;

/**
 * Callbacks carrying the number of coins added or spent.
 */
public interface CoinChangeListener {

    default void onCoinAdded(int count) {
    }

    default void onCoinSpent(int count) {
    }

    /** The coin state (auto unlock, costs) was refreshed. */
    default void onCoinStateRefresh() {
    }

    /** The balance changed by changeCoinNum to newBalance (see CoinDelegate). */
    default void onCoinBalanceChanged(int newBalance, int changeCoinNum) {
    }

    final class CoinChangeDispatcher {

        public static void dispatchAdded(CoinChangeListener listener, int count) {
        }

        public static void dispatchSpent(CoinChangeListener listener, int count) {
        }
    }
}
