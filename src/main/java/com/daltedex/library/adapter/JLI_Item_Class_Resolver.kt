package com.daltedex.library.adapter

/** An [ItemClassResolver] written as getItemClass (the name the endpoints implement). */
interface JLI_Item_Class_Resolver<T> : ItemClassResolver<T> {
    fun getItemClass(position: Int, item: T): Class<out ItemDelegate<T, *>>

    override fun resolveItemClass(position: Int, value: T): Class<out ItemDelegate<T, *>> = getItemClass(position, value)
}
