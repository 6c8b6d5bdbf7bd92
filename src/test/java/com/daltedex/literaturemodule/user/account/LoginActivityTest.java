/*
 * Opens LoginActivity with the agreement box checked and taps the sign-in button. It then answers
 * the started activity with RESULT_CANCELED and no data, with no server involved. The account must
 * stay a guest and the screen must stay open.
 */
package com.daltedex.literaturemodule.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;

import com.daltedex.dialer.base.account.Account2;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.dorvitec.business.wwkk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Google login hands over to Google's sign-in screen (an outside service); an answer without an account leaves the device a guest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class LoginActivityTest {

    @Test
    public void googleLoginAsksGoogleAndStaysGuestWithoutAnAccount() {
        wwkk.INSTANCE.attach(RuntimeEnvironment.getApplication());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.loginCheck)).setChecked(true);
        // A positive height shows the button was laid out and so can be tapped.
        assertTrue(activity.findViewById(R.id.loginGoogle).getHeight() > 0);
        activity.findViewById(R.id.loginGoogle).performClick();

        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The launch is matched by the request code the activity uses for that screen.
        assertEquals(9001, signIn.requestCode);

        // receiveResult delivers the cancel to the activity's onActivityResult; idling then runs
        // anything it posts.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Account2.isLoggedIn());
        assertFalse(activity.isFinishing());
    }
}
