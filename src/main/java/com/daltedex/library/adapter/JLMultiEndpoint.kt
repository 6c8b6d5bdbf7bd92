/*
 * Endpoint that finishes a one-to-many registration by picking, for each position and item, the
 * delegate that renders it.
 */
package com.daltedex.library.adapter

import kotlin.reflect.KClass

interface JLMultiEndpoint<T> {

    fun registerClassResolver(classResolver: JLI_Item_Class_Resolver<T>)

    /**
     * @see ItemKClassResolver
     */
    fun withClassLinker(classLinker: (Int, T) -> KClass<out ItemDelegate<T, *>>) {
        // Wraps the lambda so its KClass result comes back as the Java Class the resolver contract
        // expects.
        registerClassResolver(object : JLI_Item_Class_Resolver<T> {
            override fun getItemClass(position: Int, item: T): Class<out ItemDelegate<T, *>> {
                return classLinker(position, item).java
            }
        })
    }
}
