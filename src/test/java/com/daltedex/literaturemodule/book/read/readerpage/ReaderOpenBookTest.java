package com.daltedex.literaturemodule.book.read.readerpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cloud.noveltracer.NtuConfig;
import com.cloud.noveltracer.NtuEntrance;
import com.cloud.noveltracer.NtuLayout;
import com.cloud.noveltracer.NtuModelBuilder;
import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.AppStateCache;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ResUtils;
import com.daltedex.literaturemodule.book.read.BookReadEntrance;
import com.daltedex.literaturemodule.book.detail.BookDetailActivity;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.book.shelf.ShelfDb;
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate;
import com.daltedex.literaturemodule.coin.model.BookCoinRepository;
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordBean;
import com.daltedex.literaturemodule.global.ActivityLauncher;
import com.daltedex.literaturemodule.user.mine.record.model.ReadingRecordModel;
import com.daltedex.literaturemodule.welfare.api.WelfareService;
import com.daltedex.readerad.handler.ChapterUnlockContract;
import com.daltedex.smartdialer.home.HomeActivity;
import com.dorvitec.business.wwkk;
import com.dorvitec.business.config.SettingId;
import com.dorvitec.business.utils.SettingsStore;
import com.dalmeria.readerlib.model.ContentData;
import com.dalmeria.readerlib.model.LineData;
import com.dalmeria.readerlib.model.PageData;
import com.dalmeria.readerlib.page.PageFactory;
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository;
import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle;
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings;
import com.liulishuo.filedownloader.FileDownloadMessageStation;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.dalmeria.readerlib.page.PageStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/**
 * A book opens in the reader as the app opens it: chapters and the chapter zip from the server, text paged, pages turn
 * and a read chapter goes to the reading log; a locked chapter is unlocked with coins.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderOpenBookTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
        ShelfDb.useMemoryStore();
        // the download service the app binds (its own process on a device) runs here, bound as Android binds it
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
        // the service's handler took the process-wide message receiver; the app's (its own process on a device) gets it back
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // the repository made by an earlier test keeps that test's data folder (a process has one on a device)
        Field repository = BookRepository.class.getDeclaredField("INSTANCE");
        repository.setAccessible(true);
        repository.set(null, null);
        // messages handed to the main looper when the last test ended went with its queue, leaving the station's
        // hand-over list full so it never hands over again: a new process starts with none
        for (String queue : new String[] {"waitingQueue", "disposingList"}) {
            Field messages = FileDownloadMessageStation.class.getDeclaredField(queue);
            messages.setAccessible(true);
            ((Collection<?>) messages.get(FileDownloadMessageStation.getImpl())).clear();
        }
    }

    @After
    public void tearDown() {
        // the download service and its downloads go with the process (the next test is a new one)
        com.liulishuo.filedownloader.FileDownloader.getImpl().pauseAll();
        com.liulishuo.filedownloader.FileDownloader.getImpl().unBindService();
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The text of the pages of the chapter on screen. */
    private static String chapterText(PageFactory pages) {
        StringBuilder text = new StringBuilder();
        for (PageData page : pages.getCurPageList()) {
            for (ContentData line : page.getLines()) if (line instanceof LineData) text.append(((LineData) line).getMContent());
        }
        return text.toString();
    }

    @Test
    public void bookOpensAndPagesTurnAcrossChapters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the reading log's address as the app's start sets it, on this server
        NtuConfig.setReportUrl(server.baseUrl() + Uri.parse(NtuConfig.getReportUrl()).getPath().substring(1));
        // opened from the book's detail, with its NTU
        ActivityLauncher.INSTANCE.startReader(app, new BookReadEntrance(1001L,
                NtuModelBuilder.Factory.create(NtuEntrance.BOOK_DETAIL, NtuLayout.SINGLE).build()), "BOOK_FROM_DETAIL", false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().windowFocusChanged(true).get();
        PageFactory pages = reader.getPageFactory();
        waitFor(() -> pages.getPageStatus() == PageStatus.STATUS_FINISH && pages.getCurPageList() != null);

        // chapter 1 came as its zip (the server's chapter text) and is paged
        assertEquals(0, pages.getChapterPos());
        assertTrue(chapterText(pages).contains("The ferry horn sounded twice"));
        assertFalse(server.requests("static/chapters/1001_1_").isEmpty());
        pages.skipToPage(pages.getCurPageList().size() - 1);
        assertTrue(pages.next());
        waitFor(() -> pages.getChapterPos() == 1 && pages.getPageStatus() == PageStatus.STATUS_FINISH);
        assertEquals(0, pages.getCurPage().getPosition());
        assertTrue(chapterText(pages).contains("The tin box held forty letters"));
        assertTrue(pages.prev());
        assertEquals(0, pages.getChapterPos());
        // chapter 1 was read: its reading log, sent where the app's start points it, is kept as the book's reading record
        waitFor(() -> {
            List<ReadRecordBean> records = new ReadingRecordModel().fetchRecords().blockingFirst().readingRecordList;
            return records != null && records.stream().anyMatch(b -> b.getBookId() == 1001L);
        });
    }

    /** Coins the server holds for this account. */
    private static int serverBalance() {
        return new BookCoinRepository().getBalance().blockingFirst().getData().getBalance();
    }

    /** Turns the pages to the next chapter's first page. */
    private static void turnToNextChapter(PageFactory pages) throws InterruptedException {
        int next = pages.getChapterPos() + 1;
        pages.skipToPage(pages.getCurPageList().size() - 1);
        assertTrue(pages.next());
        waitFor(() -> pages.getChapterPos() == next && pages.getPageStatus() == PageStatus.STATUS_FINISH);
    }

    @Test
    public void aLockedChapterReachedByReadingIsUnlockedWithCoinsEarnedMeanwhile() throws Exception {
        BookCoinDelegate.INSTANCE.updateBalance(serverBalance(), 0);
        Application app = RuntimeEnvironment.getApplication();
        ActivityLauncher.INSTANCE.startReader(app, new BookReadEntrance(1001L, 1L, null), "BOOK_FROM_DETAIL", false);
        ActivityController<ReaderActivity> screen =
                Robolectric.buildActivity(ReaderActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // frames run as the clock moves: the catalogue's smooth scroll re-posts itself each frame here
        // (the host's list never reaches it), so an idle that runs frames as they come would not end
        ShadowChoreographer.setPaused(true);
        ReaderActivity reader = screen.windowFocusChanged(true).get();
        PageFactory pages = reader.getPageFactory();
        ChapterUnlockContract unlock = reader.getChapterUnlockContract();
        waitFor(() -> pages.getPageStatus() == PageStatus.STATUS_FINISH && pages.getCurPageList() != null);
        turnToNextChapter(pages);
        turnToNextChapter(pages);
        waitFor(() -> unlock.getAdView() != null && unlock.getAdView().isShown());

        // chapter 3 is locked: its one page holds the unlock block and its opening, not the rest of its text
        assertTrue(reader.isUnlockPending());
        assertTrue(chapterText(pages).contains("Callum Reyes did not look up"));
        assertFalse(chapterText(pages).contains("He read it twice"));

        // no coins: the coin path unlocks nothing and the coin store opens
        unlock.getAdView().findViewById(R.id.unlock_action).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(reader.isUnlockPending());

        // 5 coins (the day's check-in, away from the reader), short of the chapter's 25; back in the reader, still at
        // chapter 3, its block shows them
        new WelfareService().doSignIn().blockingFirst();
        BookCoinDelegate.INSTANCE.updateBalance(serverBalance(), 0);
        screen.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, pages.getChapterPos());
        waitFor(() -> unlock.getAdView() != null && unlock.getAdView().isShown());
        assertEquals(reader.getString(R.string.joy_coin_012, 5),
                ((TextView) unlock.getAdView().findViewById(R.id.unlock_book_coin)).getText().toString());
        unlock.getAdView().findViewById(R.id.unlock_action).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(reader.isUnlockPending());
        assertEquals(2, pages.getChapterPos());
        assertEquals(5, serverBalance());

        // 30 coins more (a done task): the server takes the 25, the chapter's text shows and reading goes on
        new WelfareService().doTask("login", 0, 0, 0, false).blockingFirst();
        BookCoinDelegate.INSTANCE.updateBalance(serverBalance(), 0);
        waitFor(() -> unlock.getAdView() != null && unlock.getAdView().isShown());
        unlock.getAdView().findViewById(R.id.unlock_action).performClick();
        waitFor(() -> pages.getPageStatus() == PageStatus.STATUS_FINISH && chapterText(pages).contains("He read it twice"));
        assertEquals(10, serverBalance());
        assertFalse(reader.isUnlockPending());
        // the unlock's toast shows over the page, and the unlock is counted for the day
        assertEquals(1, AppStateCache.INSTANCE.getReaderUnlockChapterTimes());
        turnToNextChapter(pages);
    }

    /** Home with its shelf tab shown, as a user who agreed comes to it. */
    private static HomeActivity homeOnShelf() {
        wwkk.attach(RuntimeEnvironment.getApplication());
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.item_shelf).performClick();
        return home;
    }

    @Test
    public void bookAddedFromTheReaderIsShelvedOnTheServer() throws Exception {
        HomeActivity home = homeOnShelf();
        ActivityLauncher.INSTANCE.startReader(home, new BookReadEntrance(1001L, null), "BOOK_FROM_DETAIL", false);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().windowFocusChanged(true).get();
        waitFor(() -> reader.getPageFactory().getPageStatus() == PageStatus.STATUS_FINISH);

        reader.findViewById(R.id.ll_add_shelf).performClick();
        waitFor(() -> server.requests("hiReader/user/bookrack").stream().anyMatch(r -> "POST".equals(r.method) && r.body.contains("1001")));
        // the add entry now says the book is on the shelf
        assertEquals(reader.getString(R.string.joy_reader_009), ((TextView) reader.findViewById(R.id.tv_add_shelf)).getText().toString());
    }

    @Test
    public void aBookReadInTheReaderIsUploadedAsAReadingRecord() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityLauncher.INSTANCE.startReader(app, new BookReadEntrance(1001L, null), "BOOK_FROM_DETAIL", false);
        ActivityController<ReaderActivity> screen =
                Robolectric.buildActivity(ReaderActivity.class, shadowOf(app).getNextStartedActivity()).setup().windowFocusChanged(true);
        PageFactory pages = screen.get().getPageFactory();
        waitFor(() -> pages.getPageStatus() == PageStatus.STATUS_FINISH && pages.getCurPageList() != null);
        pages.skipToPage(pages.getCurPageList().size() - 1);
        assertTrue(pages.next());
        waitFor(() -> pages.getChapterPos() == 1 && pages.getPageStatus() == PageStatus.STATUS_FINISH);
        screen.pause().stop().destroy();

        // the shelf tab syncs the reading records: the book read goes up and comes back as a record
        homeOnShelf();
        waitFor(() -> server.requests("novelHub/read_record/upload").stream().anyMatch(r -> r.body.contains("1001")));
        waitFor(() -> {
            List<ReadRecordBean> records = new ReadingRecordModel().fetchRecords().blockingFirst().readingRecordList;
            return records != null && records.stream().anyMatch(b -> b.getBookId() == 1001L && b.getLastReadChapterId() == 2L);
        });
    }

    /** Taps a laid-out view a second after the last tap (the app drops quicker ones as double taps). */
    private static void tap(View view) throws InterruptedException {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(1000);
        assertTrue(view.getHeight() > 0);
        view.performClick();
    }

    /** The screen that a tap started (some start a moment after the tap). */
    private static Intent nextScreen() throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    /** The reader that an intent opens, at its book's first chapter, with its menu shown by a tap on the page's middle. */
    private static ReaderActivity readerWithMenu(Intent opened) throws InterruptedException {
        ActivityController<ReaderActivity> screen = Robolectric.buildActivity(ReaderActivity.class, opened).setup();
        ShadowChoreographer.setPaused(true);
        ReaderActivity reader = screen.windowFocusChanged(true).get();
        waitFor(() -> reader.getPageFactory().getPageStatus() == PageStatus.STATUS_FINISH);
        View page = reader.findViewById(R.id.view_reader);
        assertTrue(page.getHeight() > 0);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, action, page.getWidth() / 2f, page.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return reader;
    }

    @Test
    public void theChapterDrawerShowsTheBooksChapters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityLauncher.INSTANCE.startReader(app, new BookReadEntrance(1001L, null), "BOOK_FROM_DETAIL", false);
        ReaderActivity reader = readerWithMenu(shadowOf(app).getNextStartedActivity());
        reader.findViewById(R.id.layout_read_bottom_catalog).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ListView chapters = reader.findViewById(R.id.frag_catalogue_recycler);
        assertEquals(4, chapters.getChildCount());
        assertTrue(chapters.getChildAt(3).getHeight() > 0);
        assertEquals("Chapter 4: Low Tide",
                ((TextView) chapters.getChildAt(3).findViewById(R.id.holder_catalogue_title)).getText().toString());
    }

    @Test
    public void aBackgroundSwatchTappedInTheSettingsPanelSetsThePageStyle() throws Exception {
        // as a user reads a store book: an activated install's store tab, the book's detail (which stores it), Read
        wwkk.attach(RuntimeEnvironment.getApplication());
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        SettingsStore.Companion.getInstance().setString(SettingId.ACTIVATE_TOKEN, "tok");
        SettingsStore.Companion.getInstance().setString("WKBASE_DEBUG_CUSTOM_SERVER", server.baseUrl());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tap(home.findViewById(R.id.item_store));
        waitFor(() -> home.findViewById(R.id.tv_book_name_new) != null);
        tap((View) home.findViewById(R.id.tv_book_name_new).getParent());
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, nextScreen()).setup().get();
        waitFor(() -> detail.findViewById(R.id.bookRead) != null);
        assertNotNull(BookRepository.getInstance().getBookById(1003L));
        tap(detail.findViewById(R.id.bookRead));
        ReaderActivity reader = readerWithMenu(nextScreen());

        tap(reader.findViewById(R.id.layout_read_bottom_setting));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView swatches = reader.findViewById(R.id.read_setting_rv_bg);
        // swatches run cream, default, white, ...: the third is white, and the page is drawn on white's background
        tap(swatches.findViewHolderForAdapterPosition(2).itemView);
        assertEquals(PageStyle.WHITE, ReaderSettings.Companion.getInstance().getPageStyle());
        assertEquals(ResUtils.INSTANCE.getColor(PageStyle.WHITE.getBgColor()), reader.getPageFactory().getReadTheme().getMBgColor());
    }
}
