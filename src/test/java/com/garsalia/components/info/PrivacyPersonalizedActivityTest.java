/*
 * Stores EEA as the user's region in the privacy preferences and checks that consent starts off.
 * It then opens the privacy activity and fires the statistics checkbox's click listener.
 * Afterwards the box is checked and PrivacyPolicyHelper reports consent as accepted. A second test
 * maps the locale tag sl-si to EEA.
 */
package com.garsalia.components.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.CheckBoxPreference;

import com.elrerel.components.prefs.PreferencesFactory;
import com.garsalia.components.info.area.PrivacyCountryRegions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The privacy screen opens and saves the user's choice to send usage statistics. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPersonalizedActivityTest {

    @Test
    @SuppressWarnings("deprecation")
    public void grantingStatisticsIsSaved() {
        Context context = RuntimeEnvironment.getApplication();
        // A user in the EEA: consent starts off.
        PreferencesFactory.get(context, "settings_privacy_policy").edit()
                .putString("USER_CURRENT_COUNTRY_REGIONS", "EEA").commit();
        assertFalse(PrivacyPolicyHelper.Companion.getInstance(context).isConsentAccepted());

        PrivacyPersonalizedActivity activity = Robolectric.buildActivity(PrivacyPersonalizedActivity.class).setup().get();
        CheckBoxPreference statistics = (CheckBoxPreference) activity.findPreference("option_send_dp_statistics");
        assertFalse(statistics.isChecked());
        // The listener is called directly, not through a click on the view, so the checked state
        // seen afterwards is what the listener itself set.
        statistics.getOnPreferenceClickListener().onPreferenceClick(statistics);

        assertTrue(statistics.isChecked());
        assertTrue(PrivacyPolicyHelper.Companion.getInstance(context).isConsentAccepted());
    }

    @Test
    public void aSlovenianDeviceIsInTheEea() {
        assertEquals("EEA", PrivacyCountryRegions.getCountryRegionsByLocale("sl-si"));
    }
}
