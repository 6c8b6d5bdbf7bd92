/*
 * Four callbacks: notify, discover and subscribe presses, and hidden-state changes.
 */
package com.daltedex.literaturemodule.shorts.listener;

public interface ShortsFinishListener {
    void onNotifyClick();

    void onDiscoverClick();

    void onSubscribeClick();

    void onHiddenChanged(boolean hidden);
}
