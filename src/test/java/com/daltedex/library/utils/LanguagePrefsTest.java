package com.daltedex.library.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The chosen language is stored and applied to the contexts the screens wrap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class LanguagePrefsTest {

    @After
    public void tearDown() throws Exception {
        // the store and the manager outlive this test in a shared JVM: the next test starts following the system again
        PreferenceStore.INSTANCE.putString("app_language_setting", LanguageType.FOLLOW_SYSTEM.getType());
        Field current = LanguageManager.class.getDeclaredField("currentLanguage");
        current.setAccessible(true);
        current.set(null, LanguageType.FOLLOW_SYSTEM);
    }

    @Test
    public void chosenLanguageIsStoredAndWrapsContexts() {
        Context context = RuntimeEnvironment.getApplication();
        LanguageManager.INSTANCE.setLanguage("lang3");

        assertEquals(LanguageType.SPANISH.getType(), PreferenceStore.INSTANCE.getString("app_language_setting"));
        assertEquals("lang3", LanguageManager.INSTANCE.getLanguageKey());
        assertEquals("es", LanguageManager.wrapContext(context).getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
