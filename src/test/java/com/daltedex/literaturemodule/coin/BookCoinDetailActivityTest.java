/*
 * Drives the coin detail screen against a local AppServer. The test first creates three coin
 * records through WelfareService, then opens the activity and polls until its list shows them. It
 * reads the JSON body of each request to the coin records endpoint to check the offset and limit
 * sent, fires the layout's load-more listener to fetch the next page, and checks that an empty
 * page leaves the list as it was. Before each test the stored host and the Retrofit global domain
 * point at the server, and the server is stopped after each test.
 */
package com.daltedex.literaturemodule.coin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.welfare.api.WelfareService;

import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.component.b_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** The coin detail screen pages the account's coin records: 20 a page, the next page appended on pull-up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class BookCoinDetailActivityTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idles the main looper and sleeps 20 ms in turn until the adapter holds at least count items
     * or 10 seconds pass. It then returns whatever count it has, so on a timeout the caller's
     * assertEquals reports the real number instead of hanging.
     */
    private static int waitForItems(RecyclerView list, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (list.getAdapter().getItemCount() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return list.getAdapter().getItemCount();
    }

    @Test
    public void recordsLoadAPageAtATime() throws Exception {
        // three coin records in the ledger: a sign-in and two claimed tasks
        WelfareService welfare = new WelfareService();
        // Each call blocks on its first emission, so all three records exist on the server before
        // the activity starts loading.
        welfare.doSignIn().blockingFirst();
        welfare.doTask("login", 0, 0, 0, false).blockingFirst();
        welfare.doTask("notification", 0, 0, 0, false).blockingFirst();

        ActivityController<BookCoinDetailActivity> c = Robolectric.buildActivity(BookCoinDetailActivity.class).setup();
        RecyclerView list = c.get().findViewById(R.id.rcv_coin_detail);
        assertEquals(3, waitForItems(list, 3));
        // The first request's JSON body must ask for 20 records from offset 0; with three records,
        // one page holds them all.
        JsonObject first = server.requests("a/api/s/motivation/coin_records").get(0).json().getAsJsonObject();
        assertEquals(0, first.get("offset").getAsInt());
        assertEquals(20, first.get("limit").getAsInt());

        // pulling up asks for the next 20 records; there are none, so the list keeps its 3 rows
        SmartRefreshLayout refresh = c.get().findViewById(R.id.sr_coin_detail);
        // The layout keeps its load-more listener in a private field, so the test reads it by
        // reflection, and setAccessible is needed before get.
        Field f = SmartRefreshLayout.class.getDeclaredField("loadMoreListener");
        f.setAccessible(true);
        ((b_2) f.get(refresh)).a(refresh);
        // Waits up to 10 seconds for a second request to be recorded; if none comes, get(1) below
        // throws.
        long end = System.currentTimeMillis() + 10_000;
        while (server.requests("a/api/s/motivation/coin_records").size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        JsonObject second = server.requests("a/api/s/motivation/coin_records").get(1).json().getAsJsonObject();
        // The offset of 20 follows from the first page's limit and not from the 3 records
        // received: 0 + 20.
        assertEquals(20, second.get("offset").getAsInt());
        // One more idle lets the empty reply be delivered before the row count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
