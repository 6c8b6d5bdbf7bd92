/*
 * Exposes a java.util.Random as impl, fetched from implStorage on every read.
 */
package kotlin.random

class b_2 : a_2() {
    private val implStorage = `b_2$a`()

    override val impl: java.util.Random
        get() = implStorage.get()
}
