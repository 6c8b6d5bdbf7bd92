/*
 * A do-nothing RxJava string consumer that silently discards every emitted value.
 */
package com.daltedex.smartdialer.home

import io.reactivex.functions.Consumer

internal object EmptyStringConsumer : Consumer<String> {
    override fun accept(t: String?) {
    }

}
