package com.dorvitec.business.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.dorvitec.business.anticheat.WKBaseBatteryReceiver;
import com.dorvitec.business.wwkk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** The receivers the app base declares: boot completed and battery level. */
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
        wwkk.INSTANCE.bootManager().add(runs::incrementAndGet);

        new WKBaseBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(1, runs.get());
        assertEquals(wwkk.WKBaseInitStatus.INITIALIZING, wwkk.INSTANCE.getInitStatus());
    }

    @Test
    public void batteryChangeUpdatesTheLevel() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37);
        new WKBaseBatteryReceiver().onReceive(app, battery);
        assertEquals(37, WKBaseBatteryReceiver.BatteryLevel.INSTANCE.getLevel());
    }
}
