package com.daltedex.literaturemodule.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.daltedex.library.utils.LanguageManager;
import com.daltedex.library.utils.LanguageType;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** Switching from English to Spanish (no shelf sync between them) applies the language and restarts at home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class LanguageActivityTest {

    @After
    public void tearDown() throws Exception {
        // the store and the manager outlive this test in a shared JVM: in Spanish, later tests lose the English-only parts
        // (the detail's share icon, the trailer); the next test starts following the system again
        PreferenceStore.INSTANCE.putString("app_language_setting", LanguageType.FOLLOW_SYSTEM.getType());
        Field current = LanguageManager.class.getDeclaredField("currentLanguage");
        current.setAccessible(true);
        current.set(null, LanguageType.FOLLOW_SYSTEM);
    }

    @Test
    public void choosingSpanishAppliesItAndReopensHome() {
        LanguageManager.INSTANCE.setLanguage("lang2");
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();

        // all four languages and the save button are laid out with a height, so each can be seen and tapped
        for (int id : new int[] {R.id.language_0, R.id.language_1, R.id.language_2, R.id.language_3, R.id.tv_save}) {
            assertTrue(activity.findViewById(id).getHeight() > 0);
        }
        activity.findViewById(R.id.language_3).performClick();
        activity.findViewById(R.id.tv_save).performClick();

        assertTrue(LanguageManager.isSpanish());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.daltedex.smartdialer.home.HomeActivity", home.getComponent().getClassName());
    }
}
