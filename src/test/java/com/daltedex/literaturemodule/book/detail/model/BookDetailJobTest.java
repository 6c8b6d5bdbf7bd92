/*
 * Points the app host at a local AppServer, then loads book 1001's detail through BookDetailModel.
 * The detail's author name and author id are passed to AuthorPageModel, and the result must
 * include book 1002 under the same author name. blockingFirst makes each call synchronous, so the
 * second request is built from the first one's result.
 */
package com.daltedex.literaturemodule.book.detail.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.book.author.model.AuthorPageModel;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.data.net.author.AuthorPageResult;
import com.daltedex.literaturemodule.data.net.module.book.BookDetailResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** A book's detail page and its author's other books, through the app's models against the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class BookDetailJobTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        // The host preference is written first because the next line reads the current host back
        // through AppHostUrlManager.
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        // The server stops after each test; JUnit builds a new instance with a new server for the
        // next one.
        server.stop();
    }

    @Test
    public void detailShowsTheBookAndTheAuthorPageListsHisOtherBooks() {
        BookDetailResult detail = new BookDetailModel().fetchBookDetail(1001L).blockingFirst();
        Book book = detail.getBookDetail();
        assertEquals("The Lighthouse Letters", book.getBookTitle());
        // The author name must be non-empty because it is an input to the author-page request
        // below.
        assertFalse(book.getBookAuthor() == null || book.getBookAuthor().isEmpty());

        // Both the author's name and the author's id from the detail are passed to the author
        // query.
        AuthorPageResult author = new AuthorPageModel().fetchAuthorBooks(book.getBookAuthor(), book.getBookAuthorId()).blockingFirst();
        List<Long> ids = new ArrayList<>();
        for (Book b : author.getBooks()) ids.add(b.getBookId());
        // The id list is the failure message, so a failed check shows which books came back.
        assertTrue(ids.toString(), ids.contains(1002L));
        // The author info's name must equal the name the detail gave, which shows the page belongs
        // to the same author.
        assertEquals(book.getBookAuthor(), author.getAuthorInfo().getAuthorName());
    }
}
