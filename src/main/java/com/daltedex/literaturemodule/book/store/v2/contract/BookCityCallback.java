/*
 * Lifecycle-aware callback that reports a city tab choice as its position plus a channel id.
 */
package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface BookCityCallback extends MvpLifecycle {

    void onCityTabSelected(int pos, int channelId);

}
