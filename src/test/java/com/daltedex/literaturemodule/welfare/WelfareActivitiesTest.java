/*
 * Robolectric tests of the welfare centre's activities against a local AppServer. Some tests feed
 * Gson-parsed entities to WelfareManager or parse beans directly, then check the reading-challenge
 * delegate, an empty challenge and a gift with no day marked today. A UI test drives the home
 * screen to the welfare tab, scrolls to the special-benefits item and opens the gift, festival and
 * challenge pages in turn. Another checks that a purchase activity the server does not return
 * stays off. waitFor polls with the main looper idled, laidOut and open turn taps and started
 * intents into real screens, and setUp points the stored host and Retrofit's domain at the server.
 */
package com.daltedex.literaturemodule.welfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.global.base.BaseDialogFragment;
import com.daltedex.literaturemodule.welfare.bean.WelfareModuleEntity;
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingChallengeEntity;
import com.daltedex.literaturemodule.welfare.bean.WelfareSeriesBookAct;
import com.daltedex.literaturemodule.welfare.bean.WelfareTaskEntity;
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate;
import com.daltedex.literaturemodule.welfare.delegate.ReadingChallengeDelegate;
import com.daltedex.literaturemodule.welfare.dialog.ReadingChallengeRewardDialog;
import com.daltedex.literaturemodule.welfare.festival.ActFestivalActivity;
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate;
import com.daltedex.smartdialer.home.HomeActivity;
import com.dorvitec.business.wwkk;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Pair;
import kotlin.Unit;
import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/**
 * The centre's activities: the reading gift, the festival and the reading challenge the server runs open their pages from
 * the welfare tab; the reading challenge's progress comes from the centre; an activity the server does not run stays off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class WelfareActivitiesTest {

    /**
     * A new server for each test instance, started on a free port in setUp.
     */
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

    /**
     * Polls for up to 15 seconds, idling the main looper before each check so that posted
     * callbacks and results delivered to it can run. The condition is checked once more after the
     * loop, so one that turns true right at the deadline still passes. Otherwise the test fails
     * with "timed out".
     */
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
        // A special-benefits module whose only task is a reading challenge, with select_id 2,
        // status 200, been_unlocked_chapter_num 12 and remain_dur 3600.
        WelfareModuleEntity special = new Gson().fromJson("{\"mode_type\":\"special_benefits\",\"act_tasks\":[{\"task_type\":\"reading_challenge\","
                + "\"reading_challenge_act\":{\"select_id\":2,\"status\":200,\"been_unlocked_chapter_num\":12,\"remain_dur\":3600}}]}",
                WelfareModuleEntity.class);
        // After this call the challenge task must be held by ReadingChallengeDelegate and be
        // absent from the module's task list, as the checks below require.
        WelfareManager.INSTANCE.setModuleList(Collections.singletonList(special));

        // the challenge is handed to its delegate and leaves the ordinary task list
        for (WelfareTaskEntity t : WelfareManager.INSTANCE.getSpecialBenefitsModule().getTasks()) {
            assertFalse("reading_challenge".equals(t.getTaskType()));
        }
        assertEquals(12, ReadingChallengeDelegate.INSTANCE.getValidEntity().getUnlockedCount());
        Pair<Integer, Long> status = ReadingChallengeDelegate.INSTANCE.getChallengeStatus();
        assertEquals(1, (int) status.getFirst()); // running
        // The remaining time is checked as a window above 3500 and at most 3600. A countdown that
        // starts at remain_dur and has ticked a little still passes.
        assertTrue(status.getSecond() > 3500 && status.getSecond() <= 3600);
    }

    @Test
    public void challengeRewardStaysShownWhenTheScreenRotates() {
        WelfareModuleEntity special = new Gson().fromJson("{\"mode_type\":\"special_benefits\",\"act_tasks\":[{\"task_type\":\"reading_challenge\","
                + "\"reading_challenge_act\":{\"select_id\":1,\"status\":200,\"been_unlocked_chapter_num\":3,\"remain_dur\":3600}}]}",
                WelfareModuleEntity.class);
        WelfareManager.INSTANCE.setModuleList(Collections.singletonList(special));
        ActivityController<ReadingChallengeActivity> controller = Robolectric.buildActivity(ReadingChallengeActivity.class).setup();
        // The 50 passed here is what the restored view must show as "+50". The dismiss callback is
        // empty because only the rebuilt view is checked.
        ReadingChallengeRewardDialog.Companion.show(controller.get().getSupportFragmentManager(), 1, 50, 3,
                new BaseDialogFragment.DismissCallback() {
                    @Override
                    public void onDismissResult(boolean result) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog found after recreation is a restored instance, so its reward text must come
        // from state that survives the rebuild.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment reward = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("ReadingChallengeReward");
        assertEquals("+50", ((TextView) reward.requireView().findViewById(R.id.tvReward)).getText().toString());
    }

    @Test
    public void aChallengeWithNoStepsHasNoCurrentLevel() {
        // With an empty steps array there is no level to pick, and getCurrentLevel must return
        // null.
        WelfareReadingChallengeEntity challenge = new Gson().fromJson("{\"status\":200,\"steps\":[]}", WelfareReadingChallengeEntity.class);
        assertNull(challenge.getCurrentLevel());
    }

    @Test
    public void aReadingGiftWithNoDayMarkedTodayHasNoDaysLeft() {
        // Three steps, each with is_today 0, so no step counts as today and getValidDay must give
        // 0.
        WelfareSeriesBookAct act = new Gson().fromJson("{\"steps\":[{\"is_today\":0},{\"is_today\":0},{\"is_today\":0}]}", WelfareSeriesBookAct.class);
        assertEquals(0, act.getValidDay());
    }

    /** A view laid out with a height, as a finger needs to see and tap it. */
    private static View laidOut(View v) {
        // Idles first so a pending layout pass has run. On failure, the message names the view's
        // resource entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(v.getResources().getResourceEntryName(v.getId()) + " has no height", v.getHeight() > 0);
        return v;
    }

    /** The screen the app started, built and shown as Android would. */
    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Takes the next intent recorded on the activity's shadow and checks its target class. It
        // then builds that screen from the same intent through full setup, so the screen sees its
        // extras.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void readingGiftFestivalAndChallengePagesOpenFromTheWelfareTab() throws Exception {
        // Attached to the application before the home screen is built.
        wwkk.attach(RuntimeEnvironment.getApplication());
        // Stored as true before HomeActivity is built, so its setup reads it.
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Opening the welfare tab starts its list load from the server. The wait below holds until
        // the list has more than one item.
        home.findViewById(R.id.item_welfare).performClick();
        // the centre's special rewards, the list's second item
        waitFor(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof WelfareFragment
                && ((RecyclerView) f.requireView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 1));
        // scrolled to as a user does, again if the tab scrolls back to its top when it is shown
        RecyclerView list = home.findViewById(R.id.recyclerView);
        // scrollToPosition runs inside the polled condition, so it is repeated on every poll. The
        // condition holds only once the reading, festival and challenge containers are all shown.
        waitFor(() -> { list.scrollToPosition(1); return home.findViewById(R.id.readingContainer) != null && home.findViewById(R.id.readingContainer).isShown()
                && home.findViewById(R.id.actFestivalContainer).isShown() && home.findViewById(R.id.challengeContainer).isShown(); });

        // the reading gift pays its terms' gifts in all, until the last day of its term
        assertNotEquals("+0", ((TextView) home.findViewById(R.id.readingReward)).getText().toString());
        // The timer text must be two dotted number pairs joined by a dash.
        assertTrue(((TextView) home.findViewById(R.id.readingTimer)).getText().toString().matches("\\d+\\.\\d+-\\d+\\.\\d+"));
        // laidOut asserts a real height before the click, so a tap on a button that is present but
        // not laid out fails.
        laidOut(home.findViewById(R.id.readingAction)).performClick();
        assertFalse(open(home, ReadingActV2Activity.class).isFinishing());

        laidOut(home.findViewById(R.id.actFestivalAction)).performClick();
        ActFestivalActivity festival = open(home, ActFestivalActivity.class);
        // The festival's detail request must have reached the server and the delegate must report
        // the act valid. Both are polled together.
        waitFor(() -> !server.requests("a/api/go/joylit/thanksgivings2024_detail").isEmpty() && ActFestivalDelegate.INSTANCE.isActValid());
        assertFalse(festival.isFinishing());
        // its draw panel with the account's turkeys (none without a purchase), and its rewards (none won yet)
        laidOut(festival.findViewById(R.id.draw_panel));
        // Zero draw chances, since no purchase was made.
        assertEquals("0", ((TextView) festival.findViewById(R.id.draw_anchor_chance)).getText().toString());
        laidOut(festival.findViewById(R.id.ll_no_reward));

        // the challenge not yet joined: its dialog offers the modes, and joining one opens the challenge's page
        laidOut(home.findViewById(R.id.challengeAction)).performClick();
        // The mode dialog is looked up under the tag ReadingChallenge, and the wait covers it
        // being added after the click's work completes.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("ReadingChallenge") != null);
        DialogFragment modes = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("ReadingChallenge");
        laidOut(modes.requireView().findViewById(R.id.modeA)).performClick();
        laidOut(modes.requireView().findViewById(R.id.tvAction)).performClick();
        // Waits for the start request at the server and for the dialog to be removed. Only then
        // has the challenge page been started, so open can read the next intent.
        waitFor(() -> !server.requests("a/api/go/joylit/reading_challenge_start").isEmpty() && !modes.isAdded());
        ReadingChallengeActivity challenge = open(home, ReadingChallengeActivity.class);
        assertFalse(challenge.isFinishing());
        // opened from the modes' popup, its button carries the popup's text
        assertEquals(challenge.getString(R.string.joy_welfare_183), ((TextView) challenge.findViewById(R.id.tvAction)).getText().toString());
    }

    @Test
    public void purchaseActivityTheServerDoesNotRunStaysOff() throws Exception {
        // Stays null until the callback answers, which is what waitFor polls on.
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        // Called with null as its first argument. The callback receives whether the server offers
        // the act.
        PurchaseActDelegate.INSTANCE.fetchPurchaseAct(null, has -> { loaded.set(has); return Unit.INSTANCE; });
        waitFor(() -> loaded.get() != null);
        assertFalse(loaded.get());
        assertNull(PurchaseActDelegate.INSTANCE.getEntity());
        // With no entity loaded, canShow(1) must be false.
        assertFalse(PurchaseActDelegate.INSTANCE.canShow(1));
    }
}
