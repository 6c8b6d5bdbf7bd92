/*
 * Lifecycle-bound contract exposing two fetch actions, one for shorts and one for watch-now
 * content.
 */
package com.daltedex.literaturemodule.shorts.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface ShortsFeedView extends MvpLifecycle {
    void fetchShorts();
    void fetchWatchNow();
}
