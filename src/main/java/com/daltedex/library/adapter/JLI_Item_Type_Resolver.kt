package com.daltedex.library.adapter

/** An [ItemTypeResolver] written as getItemType (the name the linkers implement). */
interface JLI_Item_Type_Resolver<T> : ItemTypeResolver<T> {
    fun getItemType(position: Int, item: T): Int

    override fun resolveType(position: Int, value: T): Int = getItemType(position, value)
}
