package com.daltedex.literaturemodule.book.store.flow.listener;

public interface FeedInitializer {
    void initFeeds(boolean refresh, int tabIndex);


    public static final class FeedInitializerDefaults {
        /**
         * Mask bit 1 defaults refresh to false and bit 2 defaults tabIndex to -1. For example, mask 3
         * calls initFeeds(false, -1). Any non-null handler throws.
         */
        public static void initFeeds(FeedInitializer initializer, boolean refresh, int tabIndex, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onInitFeeds");
            } else {
                if ((mask & 1) != 0) {
                    refresh = false;
                }

                if ((mask & 2) != 0) {
                    tabIndex = -1;
                }

                initializer.initFeeds(refresh, tabIndex);
            }
        }
    }
}
