/*
 * Calls the ActivityLauncher singleton with the application context and reads back the intent
 * Robolectric recorded through getNextStartedActivity, checking the target class, the extras and
 * the flags. Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK,
 * which both tests check.
 */
package com.daltedex.literaturemodule.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.daltedex.literaturemodule.book.read.finish.ReadFinishActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens a screen with its extras, and from a non-activity context in a new task. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {

    @Test
    public void readFinishOpensWithItsExtras() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityLauncher.INSTANCE.startReadFinish(app, 7L, 3, true);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ReadFinishActivity.class.getName(), opened.getComponent().getClassName());
        // Each getter's default differs from the expected value (0 against 7, 0 against 3, false
        // against true), so a missing extra fails the check.
        assertEquals(7L, opened.getLongExtra("bookId", 0L));
        assertEquals(3, opened.getIntExtra("chapterId", 0));
        assertTrue(opened.getBooleanExtra("isFinished", false));
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void joyLandingOpensFromTheApplicationInANewTask() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityLauncher.INSTANCE.openJoyLanding(app);

        Intent opened = shadowOf(app).getNextStartedActivity();
        // Only the action and the new-task flag are checked, not where the view intent points.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
