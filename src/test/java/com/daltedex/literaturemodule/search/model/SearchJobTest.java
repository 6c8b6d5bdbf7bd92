/*
 * Points the app at the local AppServer: it writes the server's base URL under the host preference
 * key and sets that URL as RetrofitUrlManager's global domain. A new SearchModel then fetches the
 * hot tags and runs two keyword searches, blocking on the first item of each.
 */
package com.daltedex.literaturemodule.search.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.search.bean.HotSearchTag;
import com.daltedex.literaturemodule.search.bean.SearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** The search tab's hot tags and a keyword search, through the app's SearchModel against the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class SearchJobTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        // The domain is read back through AppHostUrlManager, so the preference must be written
        // first.
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void hotTagsThenAKeywordFindsItsBook() {
        SearchModel model = new SearchModel();
        List<HotSearchTag> hot = model.getHotSearchTags().blockingFirst();
        assertFalse(hot.isEmpty());
        assertFalse(hot.get(0).getTagName().isEmpty());

        SearchResult result = model.getSearchBookResult("cartographer").blockingFirst();
        // Book 1003 is expected first for this keyword; a keyword with no match is expected to
        // give an empty book list, not an error.
        assertEquals(1003L, result.getBooks().get(0).getBookId());
        assertTrue(model.getSearchBookResult("zzqx").blockingFirst().getBooks().isEmpty());
    }
}
