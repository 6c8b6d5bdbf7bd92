package com.daltedex.library.utils.rxbus

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Screens hear the events posted under the key they observe, after they subscribed. */
@RunWith(RobolectricTestRunner::class)
class RxEventBusTest {

    @Test
    fun observersGetTheirKeyOnly() {
        val bus = RxEventBus.getInstance()
        bus.post("RX_REFRESH_PURCHASE", "before")
        val purchase = bus.observe("RX_REFRESH_PURCHASE", String::class.java).test()
        val home = bus.observe("RX_HOME_FLOAT", String::class.java).test()

        bus.post("RX_REFRESH_PURCHASE", "FreeCard")
        bus.post("RX_HOME_FLOAT", "true")
        bus.post("RX_REFRESH_PURCHASE", 3)

        purchase.assertValues("FreeCard")
        home.assertValues("true")
        assertEquals(1, home.valueCount())
    }
}
