/*
 * Checks, against the Robolectric application's real SharedPreferences, that setConsent(false)
 * after init stores 0 under personal_consent_state. The read default of -1 keeps a missing key
 * apart from a stored value.
 */
package com.android.fluyt.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fluyt layer keeps the user's personalised-ads consent once the app has started it. */
@RunWith(RobolectricTestRunner.class)
public class SdkStateTest {

    @Test
    public void consentIsSavedAfterInit() {
        Application app = RuntimeEnvironment.getApplication();
        SdkState.init(app);

        SdkState.setConsent(false);

        assertEquals(0, app.getSharedPreferences("com.android.fluyt.fluyt_shared_prefs", Context.MODE_PRIVATE)
                .getInt("personal_consent_state", -1));
    }
}
