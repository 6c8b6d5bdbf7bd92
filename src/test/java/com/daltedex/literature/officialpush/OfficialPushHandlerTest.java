/*
 * Drives the official push handler with a tapped notification Intent in three cases: an agreed
 * user, a user who has not agreed, and an Intent with no action URL. The agreement flag is set in
 * the MMKV-backed store before each call, and the outcome is read either from the saved URL scheme
 * or from the activity the application started. Because shadowed stores outlive a test, each case
 * that depends on the flag sets it itself.
 */
package com.daltedex.literature.officialpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.PrefsManager;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literature.startup.TPDStartupActivity;
import com.dorvitec.business.func.opa.WKBaseOpaHandler;
import com.dorvitec.business.wwkk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A tap on an official push: once the user agreed, its URL is kept for the home screen to open;
 * before that, the app restarts at its start screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class OfficialPushHandlerTest {

    /**
     * Set afresh in setUp for each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Attached before every handler call.
        wwkk.attach(app);
    }

    /**
     * Builds a tap the way the handler reads it: the action URL and the push-analysis JSON (push
     * id, data type, channel, batch, source) under the keys the handler itself names.
     */
    private static Intent tap(String url) {
        Intent intent = new Intent();
        intent.putExtra(WKBaseOpaHandler.INSTANCE.getActionUrlKey(), url);
        intent.putExtra(WKBaseOpaHandler.INSTANCE.getPushAnalyzeKey(),
                "{\"push_id\":\"p2\",\"data_type\":\"RecommendAndroidPushSchemaV1\",\"custom\":\"\","
                        + "\"push_channel\":\"fcm\",\"batch_id\":\"b2\",\"push_source\":\"opa\"}");
        return intent;
    }

    @Test
    public void agreedUserKeepsTheUrlForHome() {
        // Written directly into the store the handler checks.
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);

        assertTrue(OfficialPushHandler.INSTANCE.handleNotificationIntent(app, tap("literature://entranceBookDetail?bookId=7")));
        assertEquals("usage_app://app.example?params=literature://entranceBookDetail?bookId=7",
                PrefsManager.getInstance().getString("APP_URL_SCHEME", ""));
    }

    @Test
    public void beforeAgreementTheAppRestartsAtItsStartScreen() {
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", false);

        // The handler still reports the tap as handled; the difference shows only in the activity
        // it starts.
        assertTrue(OfficialPushHandler.INSTANCE.handleNotificationIntent(app, tap("literature://entranceBookDetail?bookId=7")));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(TPDStartupActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void tapWithoutActionUrlIsLeftToTheCaller() {
        // Sets no agreement flag; an Intent with no extras at all must return false.
        assertFalse(OfficialPushHandler.INSTANCE.handleNotificationIntent(app, new Intent()));
    }
}
