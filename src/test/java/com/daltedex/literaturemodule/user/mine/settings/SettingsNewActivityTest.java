/*
 * Robolectric test that sets an empty account platform and opens settings, then checks that the
 * logout row is GONE. It then clicks the language row and checks that the language screen was
 * started.
 */
package com.daltedex.literaturemodule.user.mine.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.daltedex.dialer.base.account.AccountManager;
import com.daltedex.dialer.base.baseutil.AppUtils;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.user.LanguageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Settings for a guest: no logout row, and the language row opens the language choice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class SettingsNewActivityTest {

    @Test
    public void guestSeesNoLogoutAndCanChangeLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the screen is built, so any AppUtils context lookup during setup gets the
        // test application.
        AppUtils.setContextProvider(() -> app);
        // The empty platform is the guest state. It is set before setup, which is when the screen
        // decides the logout row's visibility.
        AccountManager.getInstance().setPlatform("");

        SettingsNewActivity activity = Robolectric.buildActivity(SettingsNewActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.settings_logout).getVisibility());

        activity.findViewById(R.id.settings_language).performClick();
        // The started intent is read from the application's shadow.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), opened.getComponent().getClassName());
    }
}
