/*
 * Points the stored host and Retrofit's global domain at a local AppServer, resets
 * UnlockTicketDelegate, then asks for a ticket twice in a row. The stored host has to be written
 * before getCurrentHost is read for setGlobalDomain. Results come back through callbacks, so
 * waitFor polls for them.
 */
package com.daltedex.literaturemodule.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** The welfare unlock ticket: received once a day from the server, then counted in the account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class UnlockTicketDelegateTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
        UnlockTicketDelegate.INSTANCE.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 15 s of wall time, idling the main looper each round so callbacks posted
     * there run. The final assert checks the condition once more, so a timeout fails with "timed
     * out" instead of hanging.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void aTicketIsReceivedOnceADay() throws Exception {
        // A null value means the callback has not run yet; AtomicReference makes a value set on
        // another thread visible here.
        AtomicReference<Boolean> first = new AtomicReference<>();
        // The Java lambda returns Unit.INSTANCE because it stands in for a Kotlin function that
        // returns Unit.
        UnlockTicketDelegate.INSTANCE.doUnlockTicket(ok -> { first.set(ok); return Unit.INSTANCE; });
        waitFor(() -> first.get() != null);
        assertTrue(first.get());
        assertEquals(1, UnlockTicketDelegate.INSTANCE.getTotalTicketNum());

        // the server refuses a second one today, and the account keeps its one ticket
        AtomicReference<Boolean> second = new AtomicReference<>();
        // The delegate is not reset between the two calls, so the count it reports afterwards
        // still includes the first ticket.
        UnlockTicketDelegate.INSTANCE.doUnlockTicket(ok -> { second.set(ok); return Unit.INSTANCE; });
        waitFor(() -> second.get() != null);
        assertFalse(second.get());
        assertEquals(1, UnlockTicketDelegate.INSTANCE.getTotalTicketNum());
    }
}
