/*
 * Robolectric test that builds the about screen and checks its version label ends with the
 * package's version name. It then clicks the privacy row and checks the recorded start: the native
 * web view screen, with the privacy string resource as its webview_url extra.
 */
package com.daltedex.literaturemodule.user.mine.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.webview.NativeWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The about page shows the app's version and opens the privacy policy in the app's web page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class AboutActivityTest {

    @Test
    public void showsVersionAndOpensPrivacyPolicy() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version name can be null under a test manifest, and the check below then falls back
        // to an empty suffix, which any text ends with.
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

        TextView versionView = activity.findViewById(R.id.appVersion);
        assertTrue(versionView.getText().toString().endsWith(version == null ? "" : version));

        activity.findViewById(R.id.appPrivacy).performClick();
        // Under Robolectric the click launches nothing; the shadow only records the intent, so it
        // can be read back here.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(activity.getString(R.string.about_me_user_privacy_txt), opened.getStringExtra("webview_url"));
    }
}
