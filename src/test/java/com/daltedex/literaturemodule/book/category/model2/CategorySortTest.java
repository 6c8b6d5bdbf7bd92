/*
 * Runs one category query through CategoryModel against a local AppServer and checks the result.
 * setUp points the stored current-host preference and the Retrofit global domain at that server
 * before any request is made. The test then fetches one page and checks three things: the order of
 * the returned book ids, and that the sort title and classification lists are not empty.
 */
package com.daltedex.literaturemodule.book.category.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.book.category.CategoryBook;
import com.daltedex.literaturemodule.book.category.CategoryResult;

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

/** A category's books, sorted newest first, with the filter lists the category header shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class CategorySortTest {

    /**
     * JUnit 4 builds a new instance for each test method, so each test starts and stops its own
     * server.
     */
    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        // baseUrl() is only read after start, so it gives the address the server actually bound.
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        // The domain is read back through AppHostUrlManager, so the preference written on the line
        // above must come first.
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void categoryBooksNewestFirst() {
        // Fantasy (2), any length (0), finished or not (2), sorted by "Newest" (1), page 1
        CategoryResult result = new CategoryModel().fetchBooksByCond(0, 2, 0, 2, 1, 1, "", "", new long[0]).blockingFirst();

        // The ids are kept in response order, so the string comparison below checks the order as
        // well as the contents.
        List<Long> ids = new ArrayList<>();
        for (CategoryBook b : result.getClassficationBooks()) ids.add(b.getBookId());
        // "[1004, 1003]" only matches if exactly these two books came back, with 1004 first, as
        // newest-first sorting expects.
        assertEquals("[1004, 1003]", ids.toString());
        assertFalse(result.getSortTitle().isEmpty());
        assertFalse(result.getClassifications().isEmpty());
    }
}
