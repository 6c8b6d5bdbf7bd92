/*
 * Checks that the bus delivers to an observer only what is posted under its own key after it
 * subscribed, and only values of the type it asked for.
 */
package com.daltedex.library.utils.rxbus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.observers.TestObserver;

/** Screens hear the events posted under the key they observe, after they subscribed. */
@RunWith(RobolectricTestRunner.class)
public class RxEventBusTest {

    @Test
    public void observersGetTheirKeyOnly() {
        RxEventBus bus = RxEventBus.getInstance();
        // Posted before any observer exists, so the purchase observer must not see it.
        bus.post("RX_REFRESH_PURCHASE", "before");
        TestObserver<String> purchase = bus.observe("RX_REFRESH_PURCHASE", String.class).test();
        TestObserver<String> home = bus.observe("RX_HOME_FLOAT", String.class).test();

        bus.post("RX_REFRESH_PURCHASE", "FreeCard");
        bus.post("RX_HOME_FLOAT", "true");
        // An Integer under the purchase key; the String observer's expected values hold only
        // "FreeCard", so it is not delivered there.
        bus.post("RX_REFRESH_PURCHASE", 3);

        purchase.assertValues("FreeCard");
        home.assertValues("true");
    }
}
