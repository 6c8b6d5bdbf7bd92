package com.daltedex.literaturemodule.shorts.listener;

public interface ShortsProgressListener {
    void onProgressUpdate(long currentTime, long totalTime);
    void onBufferStart(long currentTime);
    void onBufferEnd(long currentTime);

    final class ShortTrailerViewCallbacks {
        public static void onBufferStart(ShortsProgressListener $this, long currentTime) {
        }

        public static void onProgressUpdate(ShortsProgressListener $this, long currentTime, long totalTime) {
        }

        public static void onBufferEnd(ShortsProgressListener $this, long currentTime) {
        }
    }
}
