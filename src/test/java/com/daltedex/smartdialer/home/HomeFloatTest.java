package com.daltedex.smartdialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.shorts.ShortTrailerActivity;
import com.daltedex.literaturemodule.shorts.ShortTrailerManager;
import androidx.fragment.app.DialogFragment;
import com.daltedex.smartdialer.AppStartTest;
import com.hifiction.novel.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import server.AppServer;

/** A user who came by the shorts-trailer link finds its entry floating on the home screen (the server turns the entrance on); a tap opens the trailer, and its close removes it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class HomeFloatTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        AppStartTest.activatedInstall(server);
    }

    @After
    public void tearDown() {
        ShortTrailerManager.INSTANCE.setOpenTrailerByDeeplink(false); // the link came in this test only
        server.stop();
    }

    @Test
    public void trailerEntryFloatsOnHomeAndOpensTheTrailer() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hifiction://open?params=" + Uri.encode("literature://entranceTrailer")));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, link).setup();
        HomeActivity home = controller.get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // the link opens the trailer; back from it, home shows the trailer's entry
        assertEquals(ShortTrailerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, home.findViewById(R.id.homeFloatView).getVisibility());
        View icon = home.findViewById(R.id.floatIcon);
        // the user sees the entry, above the bottom bar
        int[] at = new int[2], bar = new int[2];
        icon.getLocationInWindow(at);
        home.findViewById(R.id.bottom_navigation).getLocationInWindow(bar);
        assertTrue(icon.getHeight() > 0 && at[1] + icon.getHeight() <= bar[1]);
        icon.performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ShortTrailerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("discover", opened.getStringExtra("source"));

        // closed, the entry is gone from home
        View close = home.findViewById(R.id.floatClose);
        assertTrue(close.getHeight() > 0);
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.findViewById(R.id.homeFloatView).getVisibility());
    }

    @Test
    public void trailerFeedbackOpensFullScreen() {
        ShortTrailerActivity trailer = Robolectric.buildActivity(ShortTrailerActivity.class).setup().get();
        trailer.findViewById(R.id.tv_feedback).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the feedback dialog shows full screen, hiding the status and navigation bars
        DialogFragment feedback = (DialogFragment) trailer.getSupportFragmentManager().findFragmentByTag("ShortTrailerFeedbackDialog");
        int flags = feedback.requireDialog().getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                flags & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
    }
}
