/*
 * Runs the launcher activity against a local AppServer whose address is written into the host
 * setting, and follows which screen it starts next. An agreed user with a deep link goes home, and
 * home then opens the link's book and clears the saved link. A launcher already running handles
 * new Intents: a "url" extra becomes a VIEW of that URL, and a VIEW link is saved for home. A user
 * without agreement is sent to reading interests, where skipping starts loading. Every check on
 * the next screen goes through started, which first lets posted main-thread work run.
 */
package com.daltedex.literature.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.PrefsManager;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.user.mine.interest.ReadingInterestActivity;
import com.daltedex.literaturemodule.book.detail.BookDetailActivity;
import com.daltedex.smartdialer.home.HomeActivity;
import com.dorvitec.business.wwkk;
import com.hifiction.novel.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import server.AppServer;

/**
 * The launcher: an agreed user goes on to the home screen, keeping a deep link for it; a new user
 * is asked for reading interests first, and loads the app once past them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class TPDStartupActivityTest {

    /**
     * A new server per test instance; started in setUp and stopped in tearDown.
     */
    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        // Started before its baseUrl is read for the host setting below.
        server.start(0);
        // the app core, as the Application attaches it at start
        wwkk.attach(RuntimeEnvironment.getApplication());
        // Points the app's requests at the local server.
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Advances the main looper by 500 ms so delayed launches run, then returns the next started
     * Intent or null.
     */
    private static Intent started(Application app) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void agreedUserGoesHomeWithTheDeepLinkKept() {
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        // The JSON is encoded, then the whole literature URL is encoded again, so the params value
        // holds one encoded URL whose result is itself encoded.
        String link = "usage_app://app.example?params=" + Uri.encode("literature://entranceBookDetail?result="
                + Uri.encode("{\"bookId\":1003,\"ntu\":\"6100100000\"}"));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(RuntimeEnvironment.getApplication(), TPDStartupActivity.class);

        Robolectric.buildActivity(TPDStartupActivity.class, intent).setup();

        // The launcher saves the link exactly as received, before any decoding.
        assertEquals(link, PrefsManager.getInstance().getString("APP_URL_SCHEME", ""));
        Intent next = started(RuntimeEnvironment.getApplication());
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        // home opens the link's target: the book's detail
        Robolectric.buildActivity(HomeActivity.class, next).setup();
        Intent target = started(RuntimeEnvironment.getApplication());
        assertNotNull(target);
        assertEquals(BookDetailActivity.class.getName(), target.getComponent().getClassName());
        // Once home has opened the link, the saved value is cleared, so the link is not opened a
        // second time.
        assertEquals("", PrefsManager.getInstance().getString("APP_URL_SCHEME", ""));
    }

    @Test
    public void pushTappedWhileRunningOpensItsUrl() {
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", false);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<TPDStartupActivity> launcher = Robolectric.buildActivity(TPDStartupActivity.class).setup();
        // Drains the first launch, the new-user screen, so the next started Intent comes from
        // newIntent.
        started(app);

        // A "url" extra becomes a VIEW Intent with that URL as its data.
        launcher.newIntent(new Intent().putExtra("url", "https://127.0.0.1/book/7"));
        Intent opened = started(app);
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://127.0.0.1/book/7", opened.getDataString());

        // a link opened while it runs is kept for home, as at a cold start
        String link = "usage_app://app.example?params=x";
        // A VIEW Intent with a link is saved for home, not opened here.
        launcher.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(link, PrefsManager.getInstance().getString("APP_URL_SCHEME", ""));
    }

    @Test
    public void newUserIsAskedForReadingInterests() throws Exception {
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", false);

        Robolectric.buildActivity(TPDStartupActivity.class).setup();

        Intent next = started(RuntimeEnvironment.getApplication());
        assertNotNull(next);
        assertEquals(ReadingInterestActivity.class.getName(), next.getComponent().getClassName());

        // skipping the choice loads the app: the loading bar fills
        ReadingInterestActivity interest = Robolectric.buildActivity(ReadingInterestActivity.class, next).setup().get();
        // Skipping interests goes straight to loading the app.
        interest.findViewById(R.id.topSkip).performClick();
        ProgressBar bar = interest.findViewById(R.id.activeProgress);
        // Polls at most 50 times; each round moves the looper 100 ms and really sleeps 100 ms so
        // work off the main thread can finish, about 5 s in all before the assertion.
        for (int i = 0; i < 50 && bar.getProgress() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(bar.getProgress() > 0);
    }
}
