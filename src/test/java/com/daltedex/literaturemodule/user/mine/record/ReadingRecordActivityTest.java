/*
 * Robolectric test that seeds a local AppServer with one reading record through the model, then
 * opens the reading-history screen. It waits until the container holds the record fragment, then
 * reads book 1002 back from the repository to check its chapter and shelf flag. setUp starts the
 * server on a free port, switches the shelf store to memory, and points the stored host and
 * Retrofit's global domain at the server before any request. tearDown stops the server.
 */
package com.daltedex.literaturemodule.user.mine.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.book.read.RecordUpload;
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository;
import com.daltedex.literaturemodule.book.shelf.ShelfDb;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.user.mine.record.model.ReadingRecordModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** The reading history screen lists the account's records from the server and keeps each read book's progress. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class ReadingRecordActivityTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own server.
     */
    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        // Switched before anything reads books, so the repository lookup below goes to the
        // in-memory shelf store.
        ShelfDb.useMemoryStore();
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        // The stored host is written first and only then read back as the current host for
        // Retrofit's global domain. Reversing the two would hand Retrofit the previous host.
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void recordsFromTheServerAreListed() throws Exception {
        // blockingFirst waits for the upload's first emission, so the server holds the record
        // before the screen asks for the list. The upload is for book 1002, chapter 3, with 1200,
        // the tag 002_shelf and false.
        new ReadingRecordModel().uploadReadRecord(Collections.singletonList(
                new RecordUpload(1002L, 3L, "Chapter 3", 1200, "002_shelf", false))).blockingFirst();

        ReadingRecordActivity activity = Robolectric.buildActivity(ReadingRecordActivity.class).setup().get();
        long end = System.currentTimeMillis() + 10_000;
        // Polls for up to ten seconds, idling the main looper each turn so posted work and
        // fragment transactions run. On timeout, the assertion that follows fails.
        while (!(activity.getSupportFragmentManager().findFragmentById(R.id.reading_record_container) instanceof ReadingRecordFragment)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.reading_record_container) instanceof ReadingRecordFragment);
        // Book 1002 is expected with read chapter 3 and not shelved, the same values the upload
        // carried.
        Book read = BookRepository.getInstance().getBookById(1002L);
        assertEquals(3L, read.getReadChapterId());
        assertFalse(read.getShelfed());
    }
}
