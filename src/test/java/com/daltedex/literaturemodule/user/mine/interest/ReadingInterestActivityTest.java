/*
 * Robolectric test that opens the reading-interest screen with a launch-source extra of 3, picks
 * the male option and confirms. It then checks the stored gender, the store's default tab
 * preference and that the screen is finishing.
 */
package com.daltedex.literaturemodule.user.mine.interest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.daltedex.dialer.base.account.user.UserInfoManager;
import com.daltedex.library.utils.PrefsManager;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Reading interests chosen from the settings are kept: the gender and the store tab that follows from it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class ReadingInterestActivityTest {

    @Test
    public void chosenInterestIsSavedAndPageCloses() {
        // The screen is built from this intent, so key_reading_interest_from is already 3 when it
        // is created.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadingInterestActivity.class)
                .putExtra("key_reading_interest_from", 3);
        ReadingInterestActivity activity = Robolectric.buildActivity(ReadingInterestActivity.class, intent).setup().get();

        // A zero height would mean the option is in the tree but not laid out. Passing here shows
        // a user could actually see and tap it.
        assertTrue(activity.findViewById(R.id.genderMale).getHeight() > 0);
        activity.findViewById(R.id.genderMale).performClick();
        activity.findViewById(R.id.actionCustomize).performClick();

        assertEquals(0, UserInfoManager.INSTANCE.getGender());
        // the store opens on the boys' tab from now on
        assertEquals(102, PrefsManager.Companion.getInstance().getInt("key_store_default_tab", 0));
        // Confirming closes the page itself, so isFinishing is already true without any back
        // press.
        assertTrue(activity.isFinishing());
    }
}
