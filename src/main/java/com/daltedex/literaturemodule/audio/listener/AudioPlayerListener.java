/*
 * Callbacks a player sends to its observers: the playing and play-when-ready flags, playing
 * changes, progress as total duration and current position, and state changes paired with an error
 * type.
 */
package com.daltedex.literaturemodule.audio.listener;

import com.daltedex.literaturemodule.audio.utils.AudioConst.ERROR;
import com.daltedex.literaturemodule.audio.utils.AudioConst.STATE;

public interface AudioPlayerListener {
    void onFlagsChanged(boolean isPlaying, boolean playWhenReady);

    void onPlayingChanged(boolean isPlaying);

    void onProgress(long duration, long currentDuration);

    void onStateChange(STATE state, ERROR errorType);

    public static final class AudioStateListenerDefaults {
        /**
         * Calls onStateChange with errorType defaulted: when mask has the 2 bit set, ERROR.OTHER
         * replaces the passed errorType, so mask 2 with NETWORK still delivers OTHER; a non-null
         * handler throws UnsupportedOperationException instead.
         */
        public static void onStateChangeWithDefaults(AudioPlayerListener listener, STATE state, ERROR errorType, int mask, Object handler) {
            if (handler != null) {
                throw (new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onStateChange"));
            } else {
                listener.onStateChange(state, (mask & 2) != 0 ? ERROR.OTHER : errorType);
            }
        }
    }
}
