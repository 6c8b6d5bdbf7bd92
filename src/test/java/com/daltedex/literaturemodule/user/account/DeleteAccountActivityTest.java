/*
 * Signs a user in, goes from the settings screen to the delete screen, confirms in its dialog,
 * then waits until the account reports signed out. setUp starts the server, attaches wwkk to the
 * application, writes the stored host and then sets Retrofit's global domain from it; the domain
 * is read from the stored host, so this order matters. The assertions check the local account
 * state and the server's request log.
 */
package com.daltedex.literaturemodule.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.daltedex.dialer.base.account.Account2;
import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.user.mine.settings.SettingsNewActivity;
import com.dorvitec.business.wwkk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** Deleting the account from the settings ends it on the server and leaves the device a guest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class DeleteAccountActivityTest {
    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        wwkk.INSTANCE.attach(RuntimeEnvironment.getApplication());
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void confirmedDeleteSignsOutWithANewGuestToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starting signed in makes isLoggedIn true, which the wait loop below needs so that it
        // ends on the sign-out.
        Account2.login(app, "tk-signed-in", "email");
        SettingsNewActivity settings = Robolectric.buildActivity(SettingsNewActivity.class).setup().get();
        settings.findViewById(R.id.settings_delete).performClick();
        // The settings click starts DeleteAccountActivity, and its intent is replayed into a new
        // activity so the flow continues as launched.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DeleteAccountActivity.class.getName(), opened.getComponent().getClassName());

        DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class, opened).setup().get();
        activity.findViewById(R.id.deleteAccount).performClick();
        // Idling runs the pending fragment transaction, so the confirm dialog is in the fragment
        // manager before the search.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DeleteAccountConfirmDialog) confirm = (DialogFragment) f;
        }
        confirm.requireView().findViewById(R.id.tvSure).performClick();
        // Polls for up to 10 s and stops as soon as the account is signed out; each round sleeps
        // so the network call can progress, then idles the looper to run its posted result.
        long end = System.currentTimeMillis() + 10_000;
        while (Account2.isLoggedIn() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(Account2.isLoggedIn());
        assertTrue(Account2.getToken().startsWith("tg"));
        assertEquals(1, server.requests("i/auth/unsubscribe/v3").size());
    }
}
