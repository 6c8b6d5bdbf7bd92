/*
 * Checks that PreferencesFactory returns the same SharedPreferences object for a name and that a
 * value written through it is read back through the second lookup.
 */
package com.elrerel.components.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesFactoryTest {

    @Test
    public void oneStorePerNameKeepsWhatIsWritten() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferencesFactory.get(context, "privacy_policy");
        // apply() updates the in-memory values at once, so the read below sees the value without
        // waiting for the disk write.
        prefs.edit().putString("consent", "granted").apply();

        SharedPreferences again = PreferencesFactory.get(context, "privacy_policy");
        assertSame(prefs, again);
        assertEquals("granted", again.getString("consent", null));
    }
}
