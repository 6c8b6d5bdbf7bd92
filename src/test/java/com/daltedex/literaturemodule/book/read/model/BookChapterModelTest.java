package com.daltedex.literaturemodule.book.read.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.data.db.entity.Chapter;
import com.daltedex.literaturemodule.data.net.module.book.BookResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import server.AppServer;

/** Opening a book in the reader: its facts and chapter list come from the app's server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class BookChapterModelTest {
    private static final long BOOK = 1001;
    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void chapterListComesWithZipsOfOpenChaptersOnly() {
        BookChapterModel model = new BookChapterModel();
        BookResponse book = model.fetchBookResponse(BOOK).blockingFirst();
        assertEquals(2000, book.resultCode);

        List<Chapter> chapters = model.fetchChapters(BOOK, 1, 0).blockingFirst().getResult().chapters;
        assertEquals(4, chapters.size());
        Chapter first = chapters.get(0);
        assertEquals(1L, first.getChapterIdLong());
        assertTrue(first.isUnlocked());
        assertNotNull(first.getZipUrl());
        // the zip's name carries the md5 the reader checks the unpacked text against
        assertFalse(first.getMD5().isEmpty());

        // past the free chapters, without coins or VIP: locked, priced, and no zip to download
        Chapter third = chapters.get(2);
        assertFalse(third.isUnlocked());
        assertTrue(third.getUnlockCost() > 0);
        assertNull(third.getZipUrl());
    }
}
