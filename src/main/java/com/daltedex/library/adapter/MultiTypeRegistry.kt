/*
 * Holds the delegates for one item class and, once a class resolver arrives, adds one JLType per
 * delegate to the adapter, all sharing one DelegateIndexLinker. setDelegates or
 * createMultiEndpoint must run before registerClassResolver, because with no delegates set nothing
 * is registered.
 */
package com.daltedex.library.adapter

import androidx.annotation.CheckResult

class MultiTypeRegistry<T>(
    private val adapter: MultiTypeAdapter,
    private val clazz: Class<T>
) : MultiEndpointFactory<T>, JLMultiEndpoint<T> {

    private var delegates: Array<out ItemDelegate<T, *>>? = null

    override fun createMultiEndpoint(vararg delegates: ViewInflatingDelegate<T, *>): JLMultiEndpoint<T> {
        setDelegates(*delegates)
        return this
    }

    override fun registerClassResolver(classResolver: JLI_Item_Class_Resolver<T>) {
        delegates?.let { registerLinker(DelegateIndexLinker.create(classResolver, it)) }
    }

    @CheckResult(suggest = "#withLinker(Linker)")
    fun setDelegates(vararg delegates: ViewInflatingDelegate<T, *>): MultiTypeRegistry<T> {
        this.delegates = delegates
        return this
    }

    fun registerLinker(linker: JLI_Item_Type_Resolver<T>) {
        registerDelegates(linker)
    }

    private fun registerDelegates(linker: JLI_Item_Type_Resolver<T>) {
        delegates?.forEach {
            // Each JLType carries the same linker, whose returned index is the delegate's position
            // in this array.
            adapter.addType(JLType(clazz, it, linker))
        }
    }
}
