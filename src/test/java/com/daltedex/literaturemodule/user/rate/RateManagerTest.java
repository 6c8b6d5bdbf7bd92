/*
 * Robolectric test that marks the rate manager ready and opens the store from a plain activity. It
 * checks the recorded view intent: the market details URI for the app's package, aimed at the
 * com.android.vending package. It then marks the app rated and checks that the prompt is no longer
 * due.
 */
package com.daltedex.literaturemodule.user.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.daltedex.library.utils.ShadowMMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rating the app opens its page in the Play Store; once rated, the app does not ask again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class RateManagerTest {

    @Test
    public void rateOpensStorePageAndIsNotAskedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Marked ready before openStore is called.
        RateManager.INSTANCE.setReady(true);

        RateManager.INSTANCE.openStore(activity);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        // Setting the package restricts the intent to the Play Store app instead of any handler of
        // market links.
        assertEquals("com.android.vending", store.getPackage());

        RateManager.INSTANCE.setRated(true);
        assertFalse(RateManager.INSTANCE.shouldShow());
    }
}
