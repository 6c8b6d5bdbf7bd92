/*
 * Writes a campaign-book splash as JSON into the preference store and checks
 * SplashQueue.CAMP_BOOK.needShow as the show count in CampBookDelegate changes. The three checks
 * share that stored state and run in order.
 */
package com.daltedex.literaturemodule.splash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.splash.camp.CampBookDelegate;
import com.daltedex.literaturemodule.splash.camp.CampBookSplashBean;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A stored campaign-book splash shows until it was shown as often as its limit allows, and not once cleared. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class SplashQueueTest {

    @Test
    public void campBookSplashShowsUpToItsLimit() {
        CampBookSplashBean bean = new CampBookSplashBean(42L, "Title", "", "Desc", 2);
        PreferenceStore.INSTANCE.putString("CAMP_BOOK_SPLASH_INFO", new Gson().toJson(bean));

        // With the bean's last argument set to 2, a count of 1 still shows and a count of 2 does
        // not.
        CampBookDelegate.INSTANCE.setShowTimes(1);
        assertTrue(SplashQueue.CAMP_BOOK.needShow());

        CampBookDelegate.INSTANCE.setShowTimes(2);
        assertFalse(SplashQueue.CAMP_BOOK.needShow());

        // The count goes back to 0 first, so only the cleared info can make needShow return false.
        CampBookDelegate.INSTANCE.setShowTimes(0);
        CampBookDelegate.INSTANCE.clearSplashInfo();
        assertFalse(SplashQueue.CAMP_BOOK.needShow());
    }
}
