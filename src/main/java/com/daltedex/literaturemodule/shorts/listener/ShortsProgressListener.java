package com.daltedex.literaturemodule.shorts.listener;

public interface ShortsProgressListener {
    default void onProgressUpdate(long currentTime, long totalTime) {}
    default void onBufferStart(long currentTime) {}
    default void onBufferEnd(long currentTime) {}

    final class ShortTrailerViewCallbacks {
        public static void onBufferStart(ShortsProgressListener $this, long currentTime) {
        }

        public static void onProgressUpdate(ShortsProgressListener $this, long currentTime, long totalTime) {
        }

        public static void onBufferEnd(ShortsProgressListener $this, long currentTime) {
        }
    }
}
