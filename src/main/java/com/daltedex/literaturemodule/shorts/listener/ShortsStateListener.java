/*
 * Receives start, visibility, position and reset events for a shorts item.
 */
package com.daltedex.literaturemodule.shorts.listener;

public interface ShortsStateListener {
    void onStart();

    void onVisibilityChanged(boolean isVisible);

    void onPositionChanged(int newPosition);

    void onReset();
}
