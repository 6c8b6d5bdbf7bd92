package com.daltedex.literaturemodule.welfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.welfare.bean.WelfareModuleEntity;
import com.daltedex.literaturemodule.welfare.bean.WelfareTaskEntity;
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate;
import com.daltedex.literaturemodule.welfare.delegate.ReadingChallengeDelegate;
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Pair;
import kotlin.Unit;
import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** The centre's activities: the reading challenge's progress comes from the centre; an activity the server does not run stays off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class WelfareActivitiesTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void readingChallengeProgressIsTakenFromTheCentre() {
        WelfareModuleEntity special = new Gson().fromJson("{\"mode_type\":\"special_benefits\",\"act_tasks\":[{\"task_type\":\"reading_challenge\","
                + "\"reading_challenge_act\":{\"select_id\":2,\"status\":200,\"been_unlocked_chapter_num\":12,\"remain_dur\":3600}}]}",
                WelfareModuleEntity.class);
        WelfareManager.INSTANCE.setModuleList(Collections.singletonList(special));

        // the challenge is handed to its delegate and leaves the ordinary task list
        for (WelfareTaskEntity t : WelfareManager.INSTANCE.getSpecialBenefitsModule().getTasks()) {
            assertFalse("reading_challenge".equals(t.getTaskType()));
        }
        assertEquals(12, ReadingChallengeDelegate.INSTANCE.getValidEntity().getUnlockedCount());
        Pair<Integer, Long> status = ReadingChallengeDelegate.INSTANCE.getChallengeStatus();
        assertEquals(1, (int) status.getFirst()); // running
        assertTrue(status.getSecond() > 3500 && status.getSecond() <= 3600);
    }

    @Test
    public void purchaseAndFestivalActivitiesTheServerDoesNotRunStayOff() throws Exception {
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        PurchaseActDelegate.INSTANCE.fetchPurchaseAct(null, has -> { loaded.set(has); return Unit.INSTANCE; });
        waitFor(() -> loaded.get() != null);
        assertFalse(loaded.get());
        assertNull(PurchaseActDelegate.INSTANCE.getEntity());
        assertFalse(PurchaseActDelegate.INSTANCE.canShow(1));

        // the festival activity is not running either: no act, no home entrance
        AtomicReference<Boolean> festival = new AtomicReference<>();
        ActFestivalDelegate.INSTANCE.fetchActFestival(null, valid -> { festival.set(valid); return Unit.INSTANCE; });
        waitFor(() -> festival.get() != null);
        assertFalse(festival.get());
        assertFalse(ActFestivalDelegate.INSTANCE.isActValid());
    }
}
