/*
 * Callback pair notified when playback pauses or plays.
 */
package com.daltedex.literaturemodule.audio.listener;

public interface PlayControlListener {
    void onPause();

    void onPlay();
}
