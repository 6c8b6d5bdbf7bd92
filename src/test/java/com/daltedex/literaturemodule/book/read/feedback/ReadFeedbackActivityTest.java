/*
 * Opens ReadFeedbackActivity with an entrance for book 1001, chapter 3, and taps submit with no
 * error kind picked. It expects the joy_feedback_018 toast and the activity still open. It then
 * picks the first of the five kinds in the flexbox, submits again, and expects the
 * joy_feedback_017 toast with the activity finishing. No server is started for this test.
 */
package com.daltedex.literaturemodule.book.read.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.book.read.feedback.bean.ReadFeedbackEntrance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The reader's error report: it is sent only once at least one kind of error is picked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class ReadFeedbackActivityTest {

    @Test
    public void submitNeedsAnErrorKind() {
        // The entrance is passed under the "entrance" extra key, which the activity reads when it
        // is set up.
        ReadFeedbackEntrance entrance = new ReadFeedbackEntrance();
        entrance.setBookId(1001);
        entrance.setBookName("The Lighthouse Letters");
        entrance.setChapterId(3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadFeedbackActivity.class)
                .putExtra("entrance", entrance);
        ReadFeedbackActivity activity = Robolectric.buildActivity(ReadFeedbackActivity.class, intent).setup().get();

        activity.findViewById(R.id.act_feedback_submit).performClick();
        // ShadowToast records the last toast shown, so this checks the message of the rejected
        // submit.
        assertEquals(activity.getString(R.string.joy_feedback_018), ShadowToast.getTextOfLatestToast());
        // Still not finishing shows the empty submit was refused.
        assertFalse(activity.isFinishing());

        ViewGroup kinds = activity.findViewById(R.id.flexbox);
        // Exactly five kinds are laid out; the first one is used below.
        assertEquals(5, kinds.getChildCount());
        kinds.getChildAt(0).performClick();
        activity.findViewById(R.id.act_feedback_submit).performClick();
        assertEquals(activity.getString(R.string.joy_feedback_017), ShadowToast.getTextOfLatestToast());
        // isFinishing() is true only after finish() has been called, here once the submit with a
        // picked kind is accepted.
        assertTrue(activity.isFinishing());
    }
}
