/*
 * Mutable, list-backed type registry in which registration order fixes each index. register only
 * appends, so duplicates are kept.
 */
package com.daltedex.library.adapter

class JLMutableTypes(
    capacity: Int = 0,
    val types: MutableList<JLType<*>> = ArrayList(capacity)
) : AdapterTypeRegistry {

    override fun getSize(): Int = types.size

    @Suppress("UNCHECKED_CAST")
    override fun <T> getType(index: Int): JLType<T> = types[index] as JLType<T>

    /**
     * Removes every entry for the class and returns true if any was removed.
     */
    override fun unregister(clazz: Class<*>): Boolean = types.removeAll { it.getClazz() == clazz }

    override fun containsType(clazz: Class<*>): Boolean = types.any { it.getClazz() == clazz }

    override fun <T> register(type: JLType<T>) {
        types.add(type)
    }

    override fun indexOfType(clazz: Class<*>): Int {
        // Returns the first entry whose class equals clazz or is a supertype of it, else -1.
        // Registering Any before String makes a String item resolve to index 0.
        return types.indexOfFirst { it.getClazz() == clazz || it.getClazz().isAssignableFrom(clazz) }
            .takeIf { it != -1 }
            ?: types.indexOfFirst { it.getClazz() == clazz }
                .takeIf { it != -1 }
            ?: types.indexOfFirst { it.getClazz().isAssignableFrom(clazz) }
    }
}
