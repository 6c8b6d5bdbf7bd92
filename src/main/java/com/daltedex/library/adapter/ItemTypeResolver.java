/*
 * Maps an item and its position to a non-negative view type.
 */
package com.daltedex.library.adapter;

import androidx.annotation.IntRange;

public interface ItemTypeResolver<T> {

    @IntRange(from = 0L)
    int resolveType(int position, T value);

}
