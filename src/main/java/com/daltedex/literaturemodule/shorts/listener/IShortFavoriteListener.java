/*
 * Favorite, unfavorite and subscribe events for a short, all default no-ops so implementers
 * override only what they need. The nested class offers static no-op versions that take the
 * listener as their first argument.
 */
package com.daltedex.literaturemodule.shorts.listener;

public interface IShortFavoriteListener {
    default void onShortFavorited(long shortsId, long favoritedTime) {}
    default void onShortFavoriteRemoved(long shortsId) {}
    default void onShortSubscribed(long shortsId) {}

    final class ShortTrailerViewCallbacks {
        public static void onShortFavoriteRemoved(IShortFavoriteListener $this, long shortsId) {
        }

        public static void onShortFavorited(IShortFavoriteListener $this, long shortsId, long favoritedTime) {
        }

        public static void onShortSubscribed(IShortFavoriteListener $this, long shortsId) {
        }
    }
}
