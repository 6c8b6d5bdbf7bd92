/*
 * Builds a DBHandler over an in-memory ObjectBox store without running its constructor and
 * installs it as the Kotlin lazy singleton, so BookRepository reads and writes go to that store.
 * The test saves book 88 with three chapters and loads it through ReaderPresenter. It then saves a
 * read record at chapter 2, byte offset 340, and reads the book back to check both fields. setUp
 * must complete before any BookRepository call.
 */
package com.daltedex.literaturemodule.book.read.presenter;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.daltedex.library.core2.DefaultDeviceInfoProvider;
import com.daltedex.library.core2.DeviceInfoHolder;
import com.daltedex.literaturemodule.book.read.BookReadEntrance;
import com.daltedex.literaturemodule.book.read.readerpage.bean.ReadRecord;
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository;
import com.daltedex.literaturemodule.data.db.BookChapterDao;
import com.daltedex.literaturemodule.data.db.DBHandler;
import com.daltedex.literaturemodule.data.db.ShortsDao;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.data.db.entity.Chapter;
import com.daltedex.literaturemodule.data.db.entity.LiteratureObjectBoxModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.objectbox.BoxStore;
import io.objectbox.MemoryBoxStore;
import kotlin.LazyKt;
import sun.misc.Unsafe;

/**
 * The reader keeps where the user stopped: a book opened from the app's database is read to
 * chapter 2, the reader is left, and the position is in the database for the next opening.
 * The database handler runs on the in-memory store double (as in BookRepositoryShelfTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPresenterProgressTest {

    @Before
    public void setUp() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The provider returns the Robolectric application context, so code that gets its context
        // through DeviceInfoHolder works without a running app start.
        DeviceInfoHolder.getInstance().setProvider(new DefaultDeviceInfoProvider() {
            @Override
            public Context getContext() {
                return context;
            }
        });
        // The Unsafe instance is only reachable through its private static "theUnsafe" field.
        Field uf = Unsafe.class.getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        Unsafe unsafe = (Unsafe) uf.get(null);
        // The store is built from the generated ObjectBox model, so it holds the same entities as
        // the app's store.
        BoxStore store = MemoryBoxStore.create(LiteratureObjectBoxModel.createModel());
        // allocateInstance creates the handler without its constructor, so only the three fields
        // set below have values and the others keep their defaults.
        DBHandler handler = (DBHandler) unsafe.allocateInstance(DBHandler.class);
        set(handler, "store", store);
        set(handler, "bookChapterDao", new BookChapterDao(store));
        set(handler, "shortsDao", new ShortsDao(store));
        // instance$delegate is the static field behind DBHandler's Kotlin by-lazy instance.
        Field lazy = DBHandler.class.getDeclaredField("instance$delegate");
        // The field is written through its static base and offset, and lazyOf gives an
        // already-filled Lazy, so every later instance lookup returns this handler.
        unsafe.putObject(unsafe.staticFieldBase(lazy), unsafe.staticFieldOffset(lazy), LazyKt.lazyOf(handler));
    }

    /**
     * Fields are looked up on DBHandler itself, so each name must be declared in that class.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = DBHandler.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void readingPositionIsKeptWhenTheReaderIsLeft() {
        Book book = new Book();
        book.setBookId(88L);
        book.setBookTitle("Progress book");
        // This save goes into the in-memory store through the handler installed in setUp.
        BookRepository.getInstance().saveBooks(Collections.singletonList(book));
        List<Chapter> chapters = new ArrayList<>();
        // Chapter ids run 1 to 3, all under book 88.
        for (long id = 1; id <= 3; id++) {
            Chapter chapter = new Chapter();
            chapter.setChapterId(id);
            chapter.setBookId(88L);
            chapter.setTitle("Chapter " + id);
            chapters.add(chapter);
        }
        BookRepository.getInstance().saveChapters(chapters);

        ReaderPresenter presenter = new ReaderPresenter();
        // loadBook finds book 88 and its three chapters in the store; the result is only handed
        // over after the main looper runs.
        presenter.loadBook(new BookReadEntrance(88L, null));
        // the stored book is handed over on the main thread
        ShadowLooper.idleMainLooper();
        // Three chapters, matching the saved ones, shows the presenter loaded the book from the
        // in-memory store.
        assertEquals(3, presenter.getChapterCount());

        ReadRecord record = new ReadRecord();
        record.setChapterId(2);
        record.setByteOffset(340);
        // The second argument is passed as true for this save.
        presenter.saveRecord(record, true);

        Book stored = BookRepository.getInstance().getBookById(88L);
        // The record's chapter id 2 is stored as the book's read chapter id, and byte offset 340
        // as its read page byte length.
        assertEquals(2L, stored.getReadChapterId());
        assertEquals(340, stored.getReadPageByteLength());
    }
}
