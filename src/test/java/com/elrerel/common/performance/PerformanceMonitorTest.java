/*
 * Checks that PerformanceMonitor, once initialised and bound through the app tracer, reports
 * foreground when an activity resumes and background when it pauses. Robolectric's bind-service
 * hook answers with a stub of AppStateService that appends each call to a list, so the test reads
 * the calls in order.
 */
package com.elrerel.common.performance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.user.mine.settings.SettingsNewActivity;
import com.dorvitec.business.config.PerformanceReporter;
import com.dorvitec.business.wwkk;
import com.elrerel.common.performance.backgroundmonitor.MonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The app's activity callbacks tell the bound monitor service when the app leaves the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class PerformanceMonitorTest {

    @Test
    public void pausedActivityTellsTheMonitorServiceBackground() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        // Any bind to MonitorService receives this stub as its binder, so calls the monitor makes
        // through the service interface land in the list.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonitorService.class),
                new AppStateService.Stub() {
                    @Override public void enterForeground() { calls.add("foreground"); }
                    @Override public void enterBackground() { calls.add("background"); }
                });
        PerformanceMonitor.Companion.getInstance().init(app, new PerformanceReporter());
        wwkk.appTracer();
        // Drained so posted init and binding work finishes before the activity starts.
        shadowOf(Looper.getMainLooper()).idle();

        // setup() runs create, start and resume, after which exactly one foreground call is
        // expected.
        ActivityController<SettingsNewActivity> settings = Robolectric.buildActivity(SettingsNewActivity.class).setup();
        assertEquals(Collections.singletonList("foreground"), calls);
        // Cleared so the next check sees only what pause sends.
        calls.clear();
        settings.pause();
        assertEquals(Collections.singletonList("background"), calls);
    }
}
