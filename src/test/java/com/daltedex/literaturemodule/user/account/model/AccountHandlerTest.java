package com.daltedex.literaturemodule.user.account.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.daltedex.dialer.base.account.Account2;
import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.dorvitec.business.func.record.activate.Activator;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import kotlin.Unit;
import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** Logging out asks the server to end the session and leaves the device signed out with the guest token it returns. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class AccountHandlerTest {
    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        com.dorvitec.business.wwkk.INSTANCE.attach(RuntimeEnvironment.getApplication());
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logoutSignsOutWithTheServersGuestToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a platform with no sign-in SDK of its own, so only the server session is ended
        Account2.login(context, "tk-signed-in", "email");
        assertTrue(Account2.isLoggedIn());

        Boolean[] result = new Boolean[1];
        AccountHandler.INSTANCE.logout(context, ok -> {
            result[0] = ok;
            return Unit.INSTANCE;
        });
        long end = System.currentTimeMillis() + 10_000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Boolean.TRUE, result[0]);
        assertFalse(Account2.isLoggedIn());
        assertTrue(Account2.getToken().startsWith("tg"));
        assertEquals(1, server.requests("i/auth/logout/v3").size());
    }

    @Test
    public void visitorDeletionHearsBackWhenGarbageIsCollectedDuringActivation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(Account2.isLoggedIn());
        // let the activation the app's start began finish, so the deletion runs one of its own
        Activator activator = Activator.Companion.getOrCreate(context);
        for (int i = 0; i < 200 && activator.isActivating(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        Boolean[] result = new Boolean[1];
        AccountHandler.INSTANCE.deleteAccount(context, ok -> {
            result[0] = ok;
            return Unit.INSTANCE;
        });
        // the activation's answer is posted to the main looper, which runs only when idled below:
        // a garbage collection while it is pending must not lose the caller
        for (int i = 0; i < 5; i++) {
            System.gc();
            Thread.sleep(20);
        }
        long end = System.currentTimeMillis() + 10_000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull("deleteAccount never called back", result[0]);
    }
}
