/*
 * Checks that a book written through BookRepository with its shelf flag set comes back both in the
 * shelf list and by id. setUp builds a DBHandler without running its constructor and points its
 * store and both DAOs at one fresh ObjectBox in-memory store. It then installs that handler as the
 * value of the handler's lazy singleton, so every repository call in the test reads and writes
 * that store. Because setUp runs before each test, each test starts on an empty store.
 */
package com.daltedex.literaturemodule.book.read.readerpage.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daltedex.library.core2.DefaultDeviceInfoProvider;
import com.daltedex.library.core2.DeviceInfoHolder;
import com.daltedex.literaturemodule.data.db.BookChapterDao;
import com.daltedex.literaturemodule.data.db.DBHandler;
import com.daltedex.literaturemodule.data.db.ShortsDao;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.data.db.entity.LiteratureObjectBoxModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import io.objectbox.BoxStore;
import io.objectbox.MemoryBoxStore;
import kotlin.LazyKt;
import sun.misc.Unsafe;

/**
 * A book added to the shelf through the repository is kept in the app's database (DBHandler) and
 * read back with the shelf. The handler runs on the in-memory store double, which every machine
 * runs (x86 and Arm), in place of the store its private constructor opens.
 */
@RunWith(RobolectricTestRunner.class)
public class BookRepositoryShelfTest {

    @Before
    public void setUp() throws Exception {
        // Any code that asks DeviceInfoHolder for a Context gets the Robolectric application, held
        // in a final local so the anonymous provider can return it.
        final Context context = RuntimeEnvironment.getApplication();
        DeviceInfoHolder.getInstance().setProvider(new DefaultDeviceInfoProvider() {
            @Override
            public Context getContext() {
                return context;
            }
        });
        // Unsafe's private singleton is read by reflection; below it creates the handler without a
        // constructor call and writes a static final field that plain reflection would refuse to
        // set.
        Field uf = Unsafe.class.getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        Unsafe unsafe = (Unsafe) uf.get(null);
        // The store is built from the literature entity model, so the boxes the DAOs open exist in
        // it.
        BoxStore store = MemoryBoxStore.create(LiteratureObjectBoxModel.createModel());
        // allocateInstance leaves every field null, so each field the tested calls touch must be
        // filled in here; the handler and both DAOs share the one store.
        DBHandler handler = (DBHandler) unsafe.allocateInstance(DBHandler.class);
        set(handler, "store", store);
        set(handler, "bookChapterDao", new BookChapterDao(store));
        set(handler, "shortsDao", new ShortsDao(store));
        // instance$delegate is the static field behind a Kotlin by-lazy property; an already
        // initialized Lazy makes the singleton return this handler without running its
        // initializer.
        Field lazy = DBHandler.class.getDeclaredField("instance$delegate");
        unsafe.putObject(unsafe.staticFieldBase(lazy), unsafe.staticFieldOffset(lazy), LazyKt.lazyOf(handler));
    }

    /**
     * getDeclaredField looks only at DBHandler itself, so inherited fields are not found.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = DBHandler.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void bookAddedToShelfIsReadBack() {
        Book book = new Book();
        book.setBookId(77L);
        book.setBookTitle("Shelf book");
        book.setShelfed(true);
        book.setLastTime(1000L);
        BookRepository.getInstance().updateBookState(book, true, false);

        List<Book> shelf = BookRepository.getInstance().getDownloadedBooks();
        // Exactly one book, because the store was empty when this test began.
        assertEquals(1, shelf.size());
        assertEquals("Shelf book", shelf.get(0).getBookTitle());
        Book stored = BookRepository.getInstance().getBookById(77L);
        assertTrue(stored.getShelfed());
    }
}
