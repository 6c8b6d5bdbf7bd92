/*
 * Robolectric test that clicks the feedback screen's contact row and checks the recorded outgoing
 * intent. It must be an ACTION_SEND whose EXTRA_EMAIL array holds exactly the address from the
 * act_about_contact string.
 */
package com.daltedex.literaturemodule.user.mine.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.dorvitec.business.wwkk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Contacting support from the feedback page writes an email to the support address. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class FeedbackNewActivityTest {

    @Test
    public void contactUsWritesAnEmailToSupport() {
        // Init is called before buildActivity, so it has already run when the screen's create and
        // resume callbacks execute.
        wwkk.INSTANCE.init(RuntimeEnvironment.getApplication());
        FeedbackNewActivity activity = Robolectric.buildActivity(FeedbackNewActivity.class).setup().get();

        activity.findViewById(R.id.feedback_contact_us).performClick();

        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // assertArrayEquals checks length and order too, so a second recipient or an empty array
        // fails.
        assertArrayEquals(new String[] {activity.getString(R.string.act_about_contact)},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
