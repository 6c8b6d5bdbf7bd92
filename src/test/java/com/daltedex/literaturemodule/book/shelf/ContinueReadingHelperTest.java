package com.daltedex.literaturemodule.book.shelf;

import static org.junit.Assert.assertEquals;

import com.daltedex.library.utils.LanguageManager;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Continue reading offers the latest read book in the app's language, passing over one that is
 * finished and read to its last page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class ContinueReadingHelperTest {

    @Before
    public void setUp() throws Exception {
        ShelfDb.useMemoryStore();
        LanguageManager.INSTANCE.setLanguage("lang2");
    }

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
        BookRepository.getInstance().saveBooks(Arrays.asList(finished, read(602L, "en", 1000L, 3L), other));

        ReadRecordBean record = ContinueReadingHelper.INSTANCE.buildLastRecordObservable().blockingFirst();

        assertEquals(602L, record.getBookId());
        assertEquals(3L, record.getLastReadChapterId());
    }
}
