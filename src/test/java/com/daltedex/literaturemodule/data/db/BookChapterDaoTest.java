/*
 * Runs the same DAO checks once for each store kind TestStores reports for this machine. The
 * parameterized runner calls stores(), builds one test instance per kind, and each test opens its
 * own store in open() and removes it in close(). Rows are built unsaved by the static helpers
 * book() and chapter(), written through BookChapterDao, and read back through its queries.
 */
package com.daltedex.literaturemodule.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.data.db.entity.Chapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.objectbox.BoxStore;

/**
 * Books and chapters kept in the local database, through the module's DAO and model, on each
 * store this machine runs (TestStores).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(sdk = 35)
public class BookChapterDaoTest {
    private final String kind;
    private BoxStore store;
    private BookChapterDao dao;

    /**
     * Each Object[] holds one constructor argument, so each kind string reaches the constructor,
     * and the {0} pattern puts it in the test's display name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stores() {
        return TestStores.kinds();
    }

    public BookChapterDaoTest(String kind) {
        this.kind = kind;
    }

    @Before
    public void open() throws Exception {
        // A new store for each test keeps rows from one test out of the next; close() must get
        // this same store so a temporary directory, if one was made, is removed.
        store = TestStores.open(kind);
        dao = new BookChapterDao(store);
    }

    @After
    public void close() {
        TestStores.close(store);
    }

    /**
     * Builds an unsaved Book with the fields the shelf queries read; the shelf order seen below
     * follows lastTime.
     */
    private static Book book(long id, String title, boolean shelfed, long lastTime) {
        Book book = new Book();
        book.setBookId(id);
        book.setBookTitle(title);
        book.setShelfed(shelfed);
        book.setLastTime(lastTime);
        return book;
    }

    /**
     * chapterUniqueId is set apart from chapterId: the replacement chapters below reuse chapter
     * ids 1 and 2 with new unique ids 21 and 22.
     */
    private static Chapter chapter(long bookId, long chapterId, long uniqueId, String title) {
        Chapter chapter = new Chapter();
        chapter.setChapterUniqueId(uniqueId);
        chapter.setChapterId(chapterId);
        chapter.setBookId(bookId);
        chapter.setTitle(title);
        return chapter;
    }

    /**
     * Keeps the list's order, so the assertions check the DAO's ordering as well as which books it
     * returns.
     */
    private static List<Long> ids(List<Book> books) {
        List<Long> ids = new ArrayList<>();
        for (Book b : books) ids.add(b.getBookId());
        return ids;
    }

    @Test
    public void booksAndChaptersAreKept() {
        // Book 2 has the latest lastTime (500) but is not shelved, so it must not appear; 3 (300)
        // comes before 1 (100).
        dao.saveBooks(Arrays.asList(book(1, "One", true, 100), book(2, "Two", false, 500), book(3, "Three", true, 300)));
        // The shelf holds only shelved books, latest first.
        assertEquals(Arrays.asList(3L, 1L), ids(dao.getShelfBooks()));
        assertEquals("Two", dao.findBookById(2).getBookTitle());

        dao.saveChapters(Arrays.asList(chapter(1, 1, 11, "old 1"), chapter(1, 2, 12, "old 2"), chapter(1, 3, 13, "old 3")));
        // Fewer chapters arrive than are stored: the stored ones go, the new ones stay.
        dao.replaceChapters(Arrays.asList(chapter(1, 1, 21, "new 1"), chapter(1, 2, 22, "new 2")));
        List<String> titles = new ArrayList<>();
        for (Chapter c : dao.getChaptersByBookId(1)) titles.add(c.getTitle());
        assertEquals(Arrays.asList("new 1", "new 2"), titles);
        // Chapter 3 existed only in the old set, so null here shows that replaceChapters dropped
        // it rather than merging.
        assertNull(dao.findChapter(1, 3));

        // Books and chapters are deleted by separate calls, so both are made for book 1's chapters
        // to go as well.
        dao.deleteBooksByIds(Collections.singletonList(1L));
        dao.deleteChaptersByBookIds(Collections.singletonList(1L));
        assertEquals(Collections.singletonList(3L), ids(dao.getShelfBooks()));
        assertTrue(dao.getChaptersByBookId(1).isEmpty());
    }

    @Test
    public void finishedBooksAreThoseReadToTheirLastChapter() {
        List<Book> books = new ArrayList<>();
        // Each row is {bookId, readChapterId, chapter count}: book 1 is read to 20 of 20, book 2
        // to 5 of 20, and book 3 to 9 of 9.
        long[][] rows = {{1, 20, 20}, {2, 5, 20}, {3, 9, 9}};
        for (long[] r : rows) {
            // lastTime is the id itself; every book gets the same lastReadTime 10, the value later
            // passed to getFinishedBookIds.
            Book b = book(r[0], null, false, r[0]);
            b.setLastReadTime(10);
            b.setReadChapterId(r[1]);
            b.setBookChapterNumber((int) r[2]);
            books.add(b);
        }
        // Book 2 stops at chapter 5 of 20, so only books 1 and 3 reach their last chapter before 3
        // is excluded.
        dao.saveBooks(books);
        // Book 3 is the one being read now, so it is left out.
        assertEquals(Collections.singleton(1L), dao.getFinishedBookIds(3, 10));
    }
}
