/*
 * Turns an item into a view type by asking a class resolver which delegate class should render it.
 * That class's position in the registered delegate array becomes the type, and Factory exposes the
 * linker only as a JLI_Item_Type_Resolver.
 */
package com.daltedex.library.adapter

/**
 * Link by using the index of delegate.
 */
@Suppress("UNCHECKED_CAST")
class DelegateIndexLinker<T> private constructor(
    private val classLinker: JLI_Item_Class_Resolver<T>,
    private val delegates: Array<out ItemDelegate<T, *>>
) : JLI_Item_Type_Resolver<T> {

    override fun getItemType(position: Int, item: T): Int {
        val itemClass = classLinker.getItemClass(position, item)
        // This matches the exact runtime class, not subclasses. With delegates [A, B] and a
        // resolver returning B, the type is 1; a class not in the array throws.
        val index = delegates.indexOfFirst { it.javaClass == itemClass }
        return if (index == -1) {
            throw IndexOutOfBoundsException(
                "The delegates'(${delegates.contentToString()}) you registered do not contain this ${itemClass.name}."
            )
        } else {
            index
        }
    }

    companion object Factory {
        fun <T> create(
            classResolver: JLI_Item_Class_Resolver<T>,
            delegates: Array<out ItemDelegate<T, *>>
        ): JLI_Item_Type_Resolver<T> {
            return DelegateIndexLinker(classResolver, delegates)
        }
    }
}
