package com.daltedex.literaturemodule.shorts.listener;

public interface ShortsScrollListener {
    boolean shouldScrollToPage(int currIndex, int nextIndex);
    void onScrollStateIdle();

    final class DefaultImpls {
        public static void onScrollStateIdle(ShortsScrollListener $this) {
        }
    }
}
