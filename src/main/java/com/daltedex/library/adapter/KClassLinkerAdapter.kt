package com.daltedex.library.adapter

/**
 * Maps the [KClass][kotlin.reflect.KClass] resolved by [classLinkerNP] to its Java class.
 */
private class KClassLinkerAdapter(
    private val classLinkerNP: ItemKClassResolver<Any?>
) : (Int, Any?) -> Class<*> {

    /**
     * Called on every lookup, converting the resolved KClass to its Java class each time.
     */
    override fun invoke(position: Int, item: Any?): Class<*> {
        return classLinkerNP.resolveItemKClass(position, item).java
    }
}
