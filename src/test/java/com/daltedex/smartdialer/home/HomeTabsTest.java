/*
 * Checks the home screen's bottom tabs against a local AppServer. After start a visible fragment
 * exists, the mine tab shows MineFragment and the store tab shows some other fragment. A widget
 * link with a malformed extra still leaves a tab shown. setUp attaches the app core and points the
 * stored host at the server, and each test then builds its own activity.
 */
package com.daltedex.smartdialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.user.mine.MineFragment;
import com.hifiction.novel.android.R;
import com.dorvitec.business.wwkk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.AppServer;

/** The home screen opens with its tabs; a tap on a tab shows that tab's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class HomeTabsTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        // the app core, as the Application attaches it at start
        wwkk.attach(RuntimeEnvironment.getApplication());
        // Points the app's current-host preference at this test's server, so the home screen's
        // requests go there. It has to be written before any activity is built.
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the first fragment in the manager's list that is added and not hidden, or null when
     * there is none. Tab fragments kept in the manager but hidden are skipped.
     */
    private static Fragment shown(HomeActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) return f;
        }
        return null;
    }

    @Test
    public void tappingATabShowsItsScreen() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("a tab is shown at start", shown(activity));
        // the tabs it taps are laid out with a size, so they can be seen and tapped
        for (int id : new int[] {R.id.item_mine, R.id.item_store}) {
            View tab = activity.findViewById(id);
            // A zero size would mean the tab exists but was never laid out, so a click on it would
            // prove nothing a user could do.
            assertTrue(tab.getWidth() > 0 && tab.getHeight() > 0);
        }

        activity.findViewById(R.id.item_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The class must match exactly, so the mine screen itself is the one showing.
        assertEquals(MineFragment.class, shown(activity).getClass());

        activity.findViewById(R.id.item_store).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment store = shown(activity);
        assertNotNull(store);
        // The store screen's class is not pinned down. It only has to differ from the mine screen,
        // which proves the tap switched tabs.
        assertFalse(store instanceof MineFragment);
    }

    @Test
    public void aWidgetLinkWithBadExtraStillOpensHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .setData(Uri.parse("novel://home?params=literature%3A%2F%2Fhome&source=source_appwidget&extra=%7Bbad"));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown(activity));
    }
}
