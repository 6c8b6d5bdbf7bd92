/*
 * Starts a local AppServer before each test and points the app's stored host and the Retrofit
 * global domain at it, so the requests made in the tests reach that server. Two tests call the
 * data layer directly and block on its first emission: the store model's channel sections and the
 * best-new-books service. Two tests build views in a bare FragmentActivity and drive the main
 * looper by hand: the channel tab fragment, whose adapter must fill from the server, and the
 * new-book pager, which is bound twice. The server is stopped after each test.
 */
package com.daltedex.literaturemodule.book.store.v2.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.book.store.booklist.NewBookBestRecommendListResult;
import com.daltedex.literaturemodule.book.store.v2.NewBookManager;
import com.daltedex.literaturemodule.book.store.v2.StoreTabFragmentV2;
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity;
import com.daltedex.literaturemodule.book.store.v2.data.StoreResult;
import com.daltedex.literaturemodule.book.store.v2.service.NewBookBestRecommendService;
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreNewBookPagerView;
import com.daltedex.literaturemodule.data.db.entity.Book;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** Browsing the store tab against the local server: a channel's sections page by page, and the best-new-books list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class StoreBrowseTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        // Order matters: the preference is written before getCurrentHost() is read on the next
        // line, and the Retrofit global domain is set from that read.
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void channelSectionsComePageByPage() {
        StoreTabModel model = new StoreTabModel();
        // The second argument reaches the server as channel_id (checked at the end of this test),
        // and asking with 50 in place of 1 gives the last page.
        StoreResult first = model.fetchStoreResult(1, 102, 2).blockingFirst();

        // Two sections with the third argument at 2, and more still to come because this page is
        // not the last.
        assertEquals(2, first.getSections().size());
        assertFalse(first.getLastPage());
        assertFalse(first.getSections().get(0).getBooks().isEmpty());
        assertTrue(model.fetchStoreResult(50, 102, 2).blockingFirst().getLastPage());
        // Checks the first recorded bookcity request: the model sends the channel as a string
        // query parameter, "102" for 102.
        assertEquals("102", server.requests("hiReader/bookcity/v3").get(0).query.get("channel_id").get(0));
    }

    @Test
    public void bestNewBooksListNewestFirst() {
        // Blocks on the first emission for the same channel; the whole list fits on one page, with
        // the newest book at its head.
        NewBookBestRecommendListResult page = new NewBookBestRecommendService().loadNewBookBestRecommend(102, 1).blockingFirst();

        assertEquals("Murder at Low Water", page.books.get(0).getBookTitle());
        assertTrue(page.lastPage);
    }

    @Test
    public void channelTabListsEverySectionOfItsFirstPage() throws Exception {
        // The expected count comes from the model itself with 10 as its third argument, so the
        // test does not hard-code how many sections the server holds; the fragment must show every
        // one of them.
        int sent = new StoreTabModel().fetchStoreResult(1, 102, 10).blockingFirst().getSections().size();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StoreTabFragmentV2 tab = StoreTabFragmentV2.Companion.newInstance(102, null, false, null, "", 0);
        // commitNow attaches the fragment at once, so requireView() on the next line already has a
        // view.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) ((RecyclerView) tab.requireView().findViewById(R.id.recyclerview)).getAdapter();
        // Polls up to 100 times, idling the main looper and sleeping 50 ms each time, so it waits
        // about five seconds at most for the reply to reach the adapter. If the data never comes,
        // the assertion below still runs and fails.
        for (int i = 0; i < 100 && adapter.getData().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(sent, adapter.getData().size());
    }

    @Test
    public void newBookPagerFirstBoundWithNoBooksShowsTheBooksOfTheNextBind() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BookStoreNewBookPagerView pager = new BookStoreNewBookPagerView(activity, null);
        activity.setContentView(pager);
        // The shared manager is enabled before the first bind, so the pager runs its normal path.
        NewBookManager.Companion.getInstance().setEnabled(true);
        BookCityEntity module = new BookCityEntity();
        // An empty but non-null list: the first bind has zero books to show.
        module.setBooks(new ArrayList<Book>());
        pager.bindData(module);
        // the pager's timed turn comes round with no book to show
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        Book book = new Book();
        book.setBookTitle("Murder at Low Water");
        module.setBooks(Collections.singletonList(book));
        // The same entity object is bound again after its list is replaced, so the view must read
        // the books anew rather than keep the state the empty bind left.
        pager.bindData(module);
        assertEquals("Murder at Low Water", ((TextView) pager.findViewById(R.id.txt_book_title)).getText().toString());
    }
}
