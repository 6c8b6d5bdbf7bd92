/*
 * Resolves every item to type 0, whatever its position or value.
 */
package com.daltedex.library.adapter;

public final class DefaultItemTypeResolver<T> implements ItemTypeResolver<T> {

    @Override
    public int resolveType(int position, T value) {
        return 0;   //naive resolver, always returns "0"
    }

}
