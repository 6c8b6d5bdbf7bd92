/*
 * Covers two shelf paths on an in-memory store. First, a book passed through
 * BookShelfManager.AddShelfMapper is saved shelved with an add type and an ntu source, and
 * BookShelfPresenter's remover then clears its shelf flag and drops it from the shelf list.
 * Second, a UserBook put in a Bundle keeps its id and title after being written to a Parcel and
 * read back.
 */
package com.daltedex.literaturemodule.book.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository;
import com.daltedex.literaturemodule.book.shelf.presenter.BookShelfPresenter;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.data.db.entity.UserBook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** A book put on the shelf is stored shelved with its add source, and taking it off empties the shelf. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class BookShelfManagerTest {

    @Before
    public void setUp() throws Exception {
        // A fresh in-memory store for each test, so the shelf counts below start from zero.
        ShelfDb.useMemoryStore();
    }

    @Test
    public void bookAddedByHandIsShelvedThenRemoved() throws Exception {
        Book book = new Book();
        book.setBookId(501L);
        book.setBookTitle("Added by hand");
        book.getNtuModel().setNtu("6100100000");

        new BookShelfManager.AddShelfMapper(null, false).apply(book);

        Book stored = BookRepository.getInstance().getBookById(501L);
        assertTrue(stored.getShelfed());
        // a manual add is type 2 and its source is built from the ntu
        assertEquals(2, stored.getBookDBExtra().getAddShelfType());
        // Worked example: ntu 6100100000 gives the source 002_6100100000, the prefix 002_ followed
        // by the ntu.
        assertEquals("002_6100100000", stored.getBookDBExtra().getNtuSrc());
        assertEquals(1, BookRepository.getInstance().getDownloadedBooks().size());

        // The remover takes a list, so the single stored book is wrapped in one.
        BookShelfPresenter.ShelfBookRemover.INSTANCE.apply(Collections.singletonList(stored));

        // The book is still in the store after removal, since getBookById returns it; only its
        // shelf flag is cleared.
        assertFalse(BookRepository.getInstance().getBookById(501L).getShelfed());
        assertTrue(BookRepository.getInstance().getDownloadedBooks().isEmpty());
    }

    @Test
    public void userBookPassedInABundleKeepsItsBook() {
        UserBook book = new UserBook();
        book.setBookId(502L);
        book.setBookTitle("Passed on");
        Bundle extras = new Bundle();
        extras.putParcelable("book", book);

        // parcelled as it is when it goes into an intent, then read back on the other side
        Parcel parcel = Parcel.obtain();
        extras.writeToParcel(parcel, 0);
        // Writing left the position at the end, so it is rewound to the start before reading.
        parcel.setDataPosition(0);
        // UserBook's class loader lets the bundle recreate the parcelable when its contents are
        // read.
        Bundle received = parcel.readBundle(UserBook.class.getClassLoader());
        parcel.recycle();

        UserBook back = received.getParcelable("book");
        assertEquals(502L, back.getBookId());
        assertEquals("Passed on", back.getBookTitle());
    }
}
