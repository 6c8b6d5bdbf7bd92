package com.daltedex.literaturemodule.book.store.flow.listener;

public interface FeedInitializer {
    void initFeeds(boolean refresh, int tabIndex);


    public static final class FeedInitializerDefaults {
        /**
         * Mask bit 1 defaults refresh to false and bit 2 defaults tabIndex to -1. For example, i=3
         * calls initFeeds(false, -1). Any non-null o throws.
         */
        public static void initFeeds(FeedInitializer $this, boolean refresh, int tabIndex, int i, Object o) {
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onInitFeeds");
            } else {
                if ((i & 1) != 0) {
                    refresh = false;
                }

                if ((i & 2) != 0) {
                    tabIndex = -1;
                }

                $this.initFeeds(refresh, tabIndex);
            }
        }
    }
}
