/*
 * Maps an item and its position to a handling delegate's Kotlin class.
 */
package com.daltedex.library.adapter;

public interface ItemKClassResolver<T> {

    kotlin.reflect.KClass<? extends ItemDelegate<T, ?>> resolveItemKClass(int position, T value);

}
