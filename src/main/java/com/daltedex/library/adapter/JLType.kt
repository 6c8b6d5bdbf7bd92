/*
 * Bundles an item class with the delegate that binds its items and the resolver that picks its
 * view type, each exposed through a plain getter.
 */
package com.daltedex.library.adapter

data class JLType<T>(private val clazz: Class<out T>,
                     private val delegate: ItemDelegate<T, *>,
                     private val linker: ItemTypeResolver<T>) {

    fun getClazz(): Class<out T> {
        return clazz
    }

    fun getDelegate(): ItemDelegate<T, *> {
        return delegate
    }

    fun getLinker(): ItemTypeResolver<T> {
        return linker
    }

}
