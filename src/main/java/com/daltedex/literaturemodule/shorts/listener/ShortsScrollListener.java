/*
 * Lets an implementer veto a page change from currIndex to nextIndex. It can also react when
 * scrolling goes idle, which does nothing by default.
 */
package com.daltedex.literaturemodule.shorts.listener;

public interface ShortsScrollListener {
    boolean shouldScrollToPage(int currIndex, int nextIndex);
    default void onScrollStateIdle() {}

    final class DefaultImpls {
        public static void onScrollStateIdle(ShortsScrollListener $this) {
        }
    }
}
