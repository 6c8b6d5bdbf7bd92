package com.daltedex.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Toasts use the running application when the caller has no Context; blank text shows nothing. */
@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {

    @Test
    public void showsTextAndSkipsBlank() {
        ToastUtils.showToast("   ");
        assertNull(ShadowToast.getLatestToast());

        ToastUtils.showToast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }
}
