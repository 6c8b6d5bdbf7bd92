/*
 * Declares a registry of JLType entries, found by class or by index, with register and unregister.
 */
package com.daltedex.library.adapter;

public interface AdapterTypeRegistry {

    int indexOfType(Class<?> type);

    <T> void register(JLType<T> jlType);

    boolean containsType(Class<?> type);

    boolean unregister(Class<?> type);

    int getSize();

    <T> JLType<T> getType(int index);

}
