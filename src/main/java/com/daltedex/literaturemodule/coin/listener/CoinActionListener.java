/*
 * Reports a coin action's progress as current of total, and signals coin refreshes.
 */
package com.daltedex.literaturemodule.coin.listener;

public interface CoinActionListener {

    void onProgress(int current, int total);

    void onCoinRefresh();
}
