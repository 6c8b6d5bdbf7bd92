/*
 * Drives DebugActivity with Robolectric. The first test seeds the host preference, builds the
 * screen, and clicks its log, reading-time and host rows in turn. It checks the shown host, the
 * debug flag, the ReadTimeTracker counter, the toast, and the host chosen in HostDialogFragment.
 * The second test marks the activity as not the task root, opens the host row, and checks that
 * HostAlertDialog and its text come back after the activity is recreated.
 */
package com.daltedex.literaturemodule.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker;
import com.hifiction.novel.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The debug screen shows the server the app talks to, turns log mode on, adds reading time for tests and switches the server. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void debugScreenShowsHostAndSwitchesLogMode() {
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", "http://127.0.0.1:8080/");
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // The shown host is read from the preference written just above, so the two strings must
        // match exactly.
        assertEquals("http://127.0.0.1:8080/", ((TextView) debug.findViewById(R.id.tv_host_url)).getText().toString());

        // A height above zero shows the button was laid out, not only present in the view tree,
        // before it is clicked.
        assertTrue(debug.findViewById(R.id.btn_log).getHeight() > 0);
        debug.findViewById(R.id.btn_log).performClick();
        assertTrue(DebugActivity.Companion.getDebugMode());

        ReadTimeTracker.INSTANCE.getTodayReadTime(); // today's reading record is open
        // The check is relative to this value, so time added earlier in the same process does not
        // matter; one click is expected to add 300.
        long before = ReadTimeTracker.INSTANCE.getDebugAddTime();
        assertTrue(debug.findViewById(R.id.btn_read_time_5).getHeight() > 0);
        debug.findViewById(R.id.btn_read_time_5).performClick();
        assertEquals(before + 300, ReadTimeTracker.INSTANCE.getDebugAddTime());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Debug+5"));

        debug.findViewById(R.id.rl_set_host).performClick();
        // Fragment transactions run on the main looper, so it is drained before the dialog is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        HostDialogFragment hosts = (HostDialogFragment) debug.getSupportFragmentManager().findFragmentByTag("HostDialogFragment");
        // Choosing the release option is expected to update the activity's host text at once,
        // without reopening the screen.
        hosts.requireView().findViewById(R.id.rb_release).performClick();
        assertEquals("https://api.novel.invalid/", ((TextView) debug.findViewById(R.id.tv_host_url)).getText().toString());
    }

    @Test
    public void adbAlertStaysShownWhenTheScreenRotates() {
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).setup();
        // reached from inside the app, the server switch only shows how to start it with adb
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.get().findViewById(R.id.rl_set_host).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HostAlertDialog shown = (HostAlertDialog) controller.get().getSupportFragmentManager().findFragmentByTag("HostAlertDialog");
        String text = ((TextView) shown.requireView().findViewById(R.id.tv_alert)).getText().toString();
        assertTrue(text, text.contains("adb"));

        // recreate() destroys the activity and builds a new one, so the dialog is looked up again
        // on the new activity's fragment manager.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        HostAlertDialog again = (HostAlertDialog) controller.get().getSupportFragmentManager().findFragmentByTag("HostAlertDialog");
        assertEquals(text, ((TextView) again.requireView().findViewById(R.id.tv_alert)).getText().toString());
    }
}
