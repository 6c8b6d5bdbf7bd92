package com.daltedex.literaturemodule.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.daltedex.literaturemodule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric test that builds a book cover view directly and toggles its audio badge. Showing the
 * badge gives it a background and makes it VISIBLE, and hiding sets it GONE. Showing it again must
 * keep the very same Drawable instance, not a fresh one.
 */
@RunWith(RobolectricTestRunner.class)
public class BookCoverViewTest {

    @Test
    public void audioBadgeGetsItsCornerBackgroundOnceAndHides() {
        BookCoverView cover = new BookCoverView(RuntimeEnvironment.getApplication());
        View badge = cover.findViewById(R.id.ivAudio);

        cover.setAudioIconVisible(true);
        Drawable background = badge.getBackground();
        assertNotNull(background);
        assertEquals(View.VISIBLE, badge.getVisibility());

        cover.setAudioIconVisible(false);
        assertEquals(View.GONE, badge.getVisibility());
        cover.setAudioIconVisible(true);
        // assertSame compares identity, so a newly built drawable that looks identical still
        // fails.
        assertSame(background, badge.getBackground());
    }
}
