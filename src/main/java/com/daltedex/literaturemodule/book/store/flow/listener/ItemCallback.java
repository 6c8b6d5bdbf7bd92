/*
 * Reports items added or removed. ItemCallbackDefaults.onItemAdded ignores both its callback and
 * its data.
 */
package com.daltedex.literaturemodule.book.store.flow.listener;

public interface ItemCallback<T> {
    default void onItemAdded(T data) {
    }

    void onItemRemoved(T data);

    public static final class ItemCallbackDefaults {
        // no-op by default
        public static <T> void onItemAdded(ItemCallback<T> callback, T data) {
        }
    }
}
