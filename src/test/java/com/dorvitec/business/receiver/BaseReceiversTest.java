/*
 * Checks the base's broadcast receivers: boot completed runs the boot manager's tasks, the network
 * receiver is already registered once the app has started, and battery broadcasts update the
 * shared BatteryLevel. Two tests call onReceive directly on new receiver instances; the middle one
 * goes through the receivers the app registered and also checks that the app started the polling
 * service.
 */
package com.dorvitec.business.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.BatteryManager;

import com.dorvitec.business.anticheat.WKBaseBatteryReceiver;
import com.dorvitec.business.dpro.WKBasePollingService;
import com.dorvitec.business.wwkk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** The receivers the app base declares or registers at its start: boot completed, network change, battery level. */
@RunWith(RobolectricTestRunner.class)
public class BaseReceiversTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wwkk.attach(app);
    }

    @Test
    public void bootCompletedStartsTheBootTasks() {
        AtomicInteger runs = new AtomicInteger();
        // The counting task is added before the broadcast, so the count shows how many times the
        // receiver ran the boot tasks.
        wwkk.INSTANCE.bootManager().add(runs::incrementAndGet);

        new WKBaseBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(1, runs.get());
        // The boot receiver also leaves init at INITIALIZING by the time onReceive returns.
        assertEquals(wwkk.WKBaseInitStatus.INITIALIZING, wwkk.INSTANCE.getInitStatus());
    }

    @Test
    public void appStartRegistersTheNetworkAndBatteryReceiversAndStartsPolling() {
        // no receiver is called here by hand: the app registered them when it started
        Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        boolean found = false;
        // Lists the receivers registered for the connectivity action; any one of them being the
        // network receiver passes.
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(network)) {
            found |= r instanceof WKBaseNetworkConnectChangedReceiver;
        }
        assertTrue(found);
        // Sent through the system rather than to an instance, so only a registered battery
        // receiver can update the level; idling the main looper delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 63));
        shadowOf(Looper.getMainLooper()).idle();
        // BatteryLevel is a shared singleton, so each test sets its own level before reading it.
        assertEquals(63, WKBaseBatteryReceiver.BatteryLevel.INSTANCE.getLevel());
        // The first service the app started must be the polling service.
        assertEquals(WKBasePollingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void batteryChangeUpdatesTheLevel() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37);
        new WKBaseBatteryReceiver().onReceive(app, battery);
        assertEquals(37, WKBaseBatteryReceiver.BatteryLevel.INSTANCE.getLevel());
    }
}
