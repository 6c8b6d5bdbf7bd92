/*
 * Checks which book the continue-reading helper offers and how the home screen's card for it
 * behaves. setUp saves nothing but gives each test a fresh in-memory store and a fixed app
 * language; the books each test needs are saved into that store. The helper's observable is read
 * once with blockingFirst. The home tests start the local AppServer, activate the install against
 * it, launch HomeActivity and let its work finish through settle before looking at the card; tap
 * checks that a view is laid out before clicking it. The server is stopped after each test.
 */
package com.daltedex.literaturemodule.book.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.daltedex.library.utils.LanguageManager;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.book.read.BookReadEntrance;
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordBean;
import com.daltedex.smartdialer.AppStartTest;
import com.daltedex.smartdialer.home.HomeActivity;
import com.hifiction.novel.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import server.AppServer;

/**
 * Continue reading offers the latest read book in the app's language, passing over one that is
 * finished and read to its last page; home shows it in a card that folds, expands and opens the reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class ContinueReadingHelperTest {

    @Before
    public void setUp() throws Exception {
        ShelfDb.useMemoryStore();
        // The same app language for every test, since the offered book depends on the app's
        // language.
        LanguageManager.INSTANCE.setLanguage("lang2");
    }

    private final AppServer server = new AppServer();

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a book as read at the given time and chapter; lastTime and lastReadTime get the same
     * value, so ordering by either gives the same result.
     */
    private static Book read(long id, String language, long time, long chapter) {
        Book book = new Book();
        book.setBookId(id);
        book.setBookTitle("Book " + id);
        book.setLanguage(language);
        book.setLastTime(time);
        book.setLastReadTime(time);
        book.setReadChapterId(chapter);
        book.setBookShowStatus("1"); // on sale, as the server sends a book ("0": taken off)
        return book;
    }

    @Test
    public void latestUnfinishedBookInTheAppLanguageIsOffered() {
        Book finished = read(601L, "en", 2000L, 5L);
        finished.setBookIsFinished(1);
        finished.setReadLastPage(true);
        Book other = read(603L, "zh", 3000L, 2L);
        // Worked case: 603 is the latest (3000) but in zh, and 601 (2000) is finished and read to
        // its last page, so 602 at 1000 is the one left, at chapter 3.
        BookRepository.getInstance().saveBooks(Arrays.asList(finished, read(602L, "en", 1000L, 3L), other));

        // blockingFirst waits for the first record the observable emits.
        ReadRecordBean record = ContinueReadingHelper.INSTANCE.buildLastRecordObservable().blockingFirst();

        assertEquals(602L, record.getBookId());
        assertEquals(3L, record.getLastReadChapterId());
    }

    /** Lets the app's work run; taps after it are more than the app's double-tap interval (500 ms) apart. */
    private static void settle() throws InterruptedException {
        // 40 rounds advance the main looper by 2000 ms of clock time in 50 ms steps, while the 25
        // ms real sleeps, 1 s in all, give background threads time to post their results.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    /** Taps a view the user sees: it has a height. */
    private static void tap(View view) throws InterruptedException {
        // A view with zero height is collapsed or not laid out, so a click on it is not one a user
        // could make.
        assertTrue(view.getHeight() > 0);
        view.performClick();
        settle();
    }

    @Test
    public void homeOffersTheBookInACardThatFoldsExpandsAndOpensTheReader() throws Exception {
        // Home is launched against the local server after the install has been activated on it.
        server.start(0);
        AppStartTest.activatedInstall(server);
        BookRepository.getInstance().saveBooks(Collections.singletonList(read(602L, "en", 1000L, 3L)));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        // shown expanded (80dp), then folded (38dp) and expanded again by its arrows
        View card = home.findViewById(R.id.continueReadingView);
        // Card heights are compared in pixels; Math.round turns the dp sizes into whole pixels at
        // the screen's density.
        float dp = home.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(80 * dp), card.getHeight());
        // expandArrow folds the card and foldArrow expands it, as the asserted heights show.
        tap(home.findViewById(R.id.expandArrow));
        assertEquals(Math.round(38 * dp), card.getHeight());
        tap(home.findViewById(R.id.foldArrow));
        assertEquals(Math.round(80 * dp), card.getHeight());

        tap(home.findViewById(R.id.expandContainer));
        // getNextStartedActivity returns the intent home started for the reader; its entrance
        // extra carries the book id.
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(602L, ((BookReadEntrance) reader.getSerializableExtra("entrance")).getBookId());
    }

    @Test
    public void homeHidesTheCardOnceNoBookIsLeftToContinue() throws Exception {
        server.start(0);
        AppStartTest.activatedInstall(server);
        BookRepository.getInstance().saveBooks(Collections.singletonList(read(602L, "en", 1000L, 3L)));
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        View card = home.get().findViewById(R.id.continueReadingView);
        assertEquals(View.VISIBLE, card.getVisibility());

        BookRepository.getInstance().deleteBook(602L);
        // Pausing and resuming makes home look for a book again; the card is then expected to be
        // INVISIBLE, not GONE.
        home.pause().resume();
        settle();
        assertEquals(View.INVISIBLE, card.getVisibility());
    }
}
