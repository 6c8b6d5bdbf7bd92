/*
 * Runs the path from the home screen to search against the local AppServer. setUp starts the
 * server, prepares an activated install, and marks the active network as validated. The test opens
 * the store tab and clicks the search icon on the visible StoreFlowFragment. Because Robolectric
 * records started activities instead of launching them, it then builds SearchActivity from the
 * recorded intent. settle() follows each step so main-looper work and background replies can
 * finish. search() types a keyword, fires the search action, and turns the result adapter's data
 * into strings for comparison.
 */
package com.daltedex.literaturemodule.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.book.store.flow.StoreFlowFragment;
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity;
import com.daltedex.literaturemodule.search.adapter.SearchResultAdapter;
import com.daltedex.smartdialer.AppStartTest;
import com.daltedex.smartdialer.home.HomeActivity;
import com.hifiction.novel.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.AppServer;

/** The store tab's search box opens search: hot tags, recommended books, a keyword with results shown, its history entry, and a no-result search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class SearchFromStoreTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        // Uses the running server, so it must follow start().
        AppStartTest.activatedInstall(server);
        // a connected device: its network passed the system's check
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Alternates 50 ms of simulated main-looper time with 25 ms of real sleep, 40 times: about 2 s
     * simulated and 1 s real, so work on other threads can post its results back.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private static List<String> search(SearchActivity page, String keyword) throws InterruptedException {
        EditText input = page.findViewById(R.id.editorInput);
        input.setText(keyword);
        // Settles before the search action so work started by the text change finishes first.
        settle();
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        RecyclerView results = page.findViewById(R.id.resultRecycler);
        // the results show: the list has a height and lays out its rows
        assertTrue(results.getHeight() > 0 && results.getChildCount() > 0);
        List<String> rows = new ArrayList<>();
        for (Object o : ((SearchResultAdapter) results.getAdapter()).getData()) {
            BookCityEntity e = (BookCityEntity) o;
            // Each row becomes its type, plus a colon and the title when it has a book, for
            // example "2:The Lighthouse Letters"; a row with no book gives its type alone, for
            // example "6".
            rows.add(e.getType() + (e.getBook() == null ? "" : ":" + e.getBook().getBookTitle()));
        }
        return rows;
    }

    @Test
    public void storeSearchBoxFindsBooks() throws Exception {
        // Cleared first so the history check below sees this test's keyword at the front.
        SearchHistoryStore.Companion.clearSearchHistory();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.item_store).performClick();
        settle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Only a StoreFlowFragment that is not hidden gets its search icon clicked; hidden
            // ones are skipped.
            if (f instanceof StoreFlowFragment && !f.isHidden()) f.getView().findViewById(R.id.iv_search).performClick();
        }
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Building from the recorded intent hands the store page's extras to the search screen.
        SearchActivity page = Robolectric.buildActivity(SearchActivity.class, opened).setup().get();
        settle();
        RecyclerView hot = page.findViewById(R.id.rankTags);
        assertTrue(hot.getAdapter().getItemCount() > 0);
        // the recommended books' cards show the server's blurb
        RecyclerView rec = page.findViewById(R.id.searchRecBooks);
        assertEquals("Every map Edda draws comes true. The one she drew as a child put a city where there was only sea.",
                ((TextView) rec.getChildAt(0).findViewById(R.id.bookRecommend)).getText().toString().trim());

        List<String> found = search(page, "lighthouse");
        assertTrue(found.toString(), found.contains("2:The Lighthouse Letters"));
        // The entry is stored as the keyword followed by a "|" with nothing after it.
        assertEquals("lighthouse|", SearchHistoryStore.Companion.getSearchHistory().get(0));

        // no result: the no-result header, then popular books offered instead
        assertEquals("[6, 7, 2:The Cartographer's Lie, 2:The Lighthouse Letters, 2:The Quiet Witness]", search(page, "zzqx").toString());
    }
}
