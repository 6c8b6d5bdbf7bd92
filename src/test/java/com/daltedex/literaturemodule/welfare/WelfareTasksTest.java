/*
 * Tests the welfare centre's tasks, daily sign-in, reminder deep link and sign-in calendar view
 * under Robolectric, with the network tests run against a local AppServer. Before each test the
 * server is started, the stored host and Retrofit's global domain are pointed at it, and the local
 * coin balance is zeroed; after each test it is stopped. Callbacks are awaited with waitFor and
 * captured in AtomicReferences, which the test thread reads once the callbacks have run. Coin
 * credits are checked twice: through the local BookCoinDelegate, and by asking the server through
 * BookCoinRepository.
 */
package com.daltedex.literaturemodule.welfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.CalendarContract;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate;
import com.daltedex.literaturemodule.coin.model.BookCoinRepository;
import com.daltedex.literaturemodule.webview.DeepLinkHandler;
import com.daltedex.literaturemodule.welfare.bean.WelfareCenterResult;
import com.daltedex.literaturemodule.welfare.bean.WelfareDetailEntity;
import com.daltedex.literaturemodule.welfare.bean.WelfareDoTaskResult;
import com.daltedex.literaturemodule.welfare.bean.WelfareErrorCode;
import com.daltedex.literaturemodule.welfare.bean.WelfareHeyBeautyEntity;
import com.daltedex.literaturemodule.welfare.bean.WelfareSignInResult;
import com.daltedex.literaturemodule.welfare.view.CheckInPeriodView;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** The welfare centre against the local server: tasks load, a done task's reward is credited once, daily sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class WelfareTasksTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        // The server is started before its base URL is read on the next line.
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        // the shared Retrofit keeps the host it was built with: send every call to this run's server
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
        // Zeroing the balance makes each test's expected balance equal its own reward: 30 for the
        // login task, 5 for sign-in.
        BookCoinDelegate.INSTANCE.updateBalance(0, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 10 s. Each round idles the main looper, so results posted there get
     * delivered, and then sleeps 20 ms so background threads can make progress. The condition is
     * checked once more after the loop, and the test fails with "timed out" if it still does not
     * hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void tasksLoadAndClaimingADoneTaskRaisesTheBalanceOnce() throws Exception {
        // blockingFirst waits for the first response. The list is set before the lookup, so
        // findTaskDetailByTaskId has the fetched acts to search.
        WelfareCenterResult center = WelfareManager.INSTANCE.getMService().fetchWelfareCenter("", null).blockingFirst();
        WelfareManager.INSTANCE.setModuleList(center.getActs());
        WelfareDetailEntity login = WelfareManager.INSTANCE.findTaskDetailByTaskId("login");
        assertNotNull(login);
        assertEquals(30, login.getRewardNum());

        AtomicReference<WelfareDoTaskResult> done = new AtomicReference<>();
        // Kotlin function callbacks must return Unit.INSTANCE. Only a success callback is given
        // here, and the error callback is null.
        WelfareManager.INSTANCE.doTask("login", 0, 0, r -> { done.set(r); return Unit.INSTANCE; }, null);
        waitFor(() -> done.get() != null);
        assertEquals(30, done.get().getRewardNum());
        assertEquals(30, BookCoinDelegate.INSTANCE.getBalance());
        // a refresh started before the claim may swap the list back for a moment; the one after it holds the count
        waitFor(() -> WelfareManager.INSTANCE.findTaskDetailByTaskId("login").getFinishedNum() == 1);
        // The server's own balance is also 30, so the credit was recorded on the server and not
        // only in local state.
        assertEquals(30, new BookCoinRepository().getBalance().blockingFirst().getData().getBalance());

        // a second claim of the same task is refused and credits nothing
        AtomicReference<WelfareErrorCode> refused = new AtomicReference<>();
        // This time only the error callback is given, because the claim is expected to fail.
        WelfareManager.INSTANCE.doTask("login", 0, 0, null, e -> { refused.set(e); return Unit.INSTANCE; });
        waitFor(() -> refused.get() != null);
        assertEquals(WelfareErrorCode.ALREADY_DONE, refused.get());
        // The server's balance is still 30, which shows the refused claim credited nothing.
        assertEquals(30, new BookCoinRepository().getBalance().blockingFirst().getData().getBalance());
    }

    @Test
    public void dailySignInCreditsTodaysRewardOnce() throws Exception {
        WelfareManager.INSTANCE.setModuleList(WelfareManager.INSTANCE.getMService().fetchWelfareCenter("", null).blockingFirst().getActs());
        // Today's sign-in reward is read from the freshly set list, and the server offers 5.
        assertEquals(5, WelfareManager.INSTANCE.getTodaySignIn().getRewardNum());
        WelfareManager.INSTANCE.isAccountValid();

        AtomicReference<WelfareSignInResult> signed = new AtomicReference<>();
        WelfareManager.INSTANCE.doSignIn(r -> { signed.set(r); return Unit.INSTANCE; }, null);
        waitFor(() -> signed.get() != null);
        assertEquals(5, signed.get().getRewardNum());
        assertEquals(5, BookCoinDelegate.INSTANCE.getBalance());
        assertEquals(1, WelfareManager.INSTANCE.getTodaySignIn().getHasSignIn());

        AtomicReference<WelfareErrorCode> again = new AtomicReference<>();
        // The sign-in error callback takes both a code and a message, unlike doTask's
        // single-argument one.
        WelfareManager.INSTANCE.doSignIn(null, (code, msg) -> { again.set(code); return Unit.INSTANCE; });
        waitFor(() -> again.get() != null);
        assertEquals(WelfareErrorCode.ALREADY_DONE, again.get());
        assertEquals(5, new BookCoinRepository().getBalance().blockingFirst().getData().getBalance());
    }

    @Test
    public void aRewardedDailyTaskWithNoStepsHasNoTodayEntry() {
        // Both today flags are true but the steps array is empty, and the test expects no today
        // entry instead of a failure.
        WelfareHeyBeautyEntity game = new Gson().fromJson(
                "{\"task4\":{\"today_can_reward\":true,\"today_has_reward\":true,\"steps\":[]}}", WelfareHeyBeautyEntity.class);
        assertNull(game.getTodayDailyEntity());
    }

    @Test
    public void signInCalendarWithNoDaysStillBinds() {
        // An empty day list with a null last argument; the test passes as long as bind does not
        // throw.
        new CheckInPeriodView(RuntimeEnvironment.getApplication()).bind(new ArrayList<>(), "welfare", null);
    }

    @Test
    public void theDailyReminderLinkWritesTheCalendarOffTheMainThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // the device's calendars, empty: the reminder looks them up before inserting its event
        AtomicReference<Thread> lookedUp = new AtomicReference<>();
        // getCount records which thread queried the calendars. close is a no-op, so closing this
        // fake cursor does nothing.
        shadowOf(app.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
            @Override public int getCount() { lookedUp.set(Thread.currentThread()); return 0; }
            @Override public void close() { }
        });

        String cfg = "{\"main_title\":\"Read today\",\"sub_title\":\"Your coins wait\","
                + "\"date_start\":1700000000000,\"date_end\":1700600000000}";
        // The JSON config goes into the query string as is, without URL encoding.
        new DeepLinkHandler().handleAction(app, "literature://calendarDailyRemind?result=" + cfg, null);
        waitFor(() -> lookedUp.get() != null);
        // The threads are compared by identity, so any thread other than the main looper's one
        // passes.
        assertNotSame("the calendar was read on the main thread", Looper.getMainLooper().getThread(), lookedUp.get());
    }
}
