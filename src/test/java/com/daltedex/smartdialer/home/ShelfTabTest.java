/*
 * Checks the shelf tab against a local AppServer with the shelf database kept in memory. A book
 * added through BookShelfManager is posted to the bookrack endpoint and listed when the tab is
 * shown again. The menu's Edit entry is dimmed and inert on an empty shelf, but opens
 * ShelfEditActivity once a book is there. The tab is brought back by switching to the mine tab and
 * back. Its content is read from the list adapter's data.
 */
package com.daltedex.smartdialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.book.shelf.BookShelfManager;
import com.daltedex.literaturemodule.book.shelf.ShelfDb;
import com.daltedex.literaturemodule.book.shelf.edit.ShelfEditActivity;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.dorvitec.business.wwkk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** A book added to the shelf is kept on the server and shown in the shelf tab when the tab comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class ShelfTabTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        // Runs before the app core is attached or any activity is built, so nothing reads the
        // shelf before its store is chosen.
        ShelfDb.useMemoryStore();
        wwkk.attach(RuntimeEnvironment.getApplication());
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 15 s, running the main looper every 20 ms. It checks once more after the loop
     * and fails with "timed out" if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Collects book ids from the adapter's data in list order. The add entry counts as id -1. An
     * empty list comes back while the list view is not yet inflated, so a waitFor on it keeps
     * polling.
     */
    private static List<Long> shelf(HomeActivity activity) {
        List<Long> ids = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.shelfRecycler);
        if (list == null) return ids;
        for (Object o : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) ids.add(((Book) o).getBookId());
        return ids;
    }

    @Test
    public void addedBookIsUploadedAndShownInTheShelfTab() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.findViewById(R.id.item_shelf).performClick();
        // an empty shelf shows only its add entry
        waitFor(() -> shelf(activity).equals(List.of(-1L)));

        Book book = new Book();
        book.setBookId(1001L);
        book.setBookTitle("Added from detail");
        BookShelfManager.INSTANCE.addShelf(book, null, false);
        // The book counts as kept on the server only once a POST reaches the bookrack endpoint.
        waitFor(() -> server.requests("hiReader/user/bookrack").stream().anyMatch(r -> "POST".equals(r.method)));

        // Leaving for the mine tab and returning makes the shelf tab come back, which is when it
        // lists the new book.
        activity.findViewById(R.id.item_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.item_shelf).performClick();
        waitFor(() -> shelf(activity).contains(1001L));
        // The added book comes first and the add entry stays last, giving [1001, -1].
        assertEquals(List.of(1001L, -1L), shelf(activity));
    }

    /** The shelf menu's Edit entry, as the menu opened from the shelf tab shows it. */
    private static View menuEdit(HomeActivity activity) {
        // Each call opens the menu anew and reads Edit from the latest popup, so the entry
        // reflects the shelf as it is at that moment.
        activity.findViewById(R.id.ivMenu).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_shelf_edit);
    }

    @Test
    public void menuEditIsDisabledOnAnEmptyShelfAndOpensTheEditorOnceItHasBooks() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.findViewById(R.id.item_shelf).performClick();
        waitFor(() -> shelf(activity).equals(List.of(-1L)));
        View edit = menuEdit(activity);
        // Dimmed to 0.3 on an empty shelf; the enabled entry below is at 1.
        assertEquals(0.3f, edit.getAlpha(), 0.01f);
        edit.performClick();
        // The tap on the dimmed entry leaves the menu open, so it is dismissed by hand before the
        // menu is opened again.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        Book book = new Book();
        book.setBookId(1001L);
        BookShelfManager.INSTANCE.addShelf(book, null, false);
        activity.findViewById(R.id.item_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.item_shelf).performClick();
        waitFor(() -> shelf(activity).contains(1001L));
        edit = menuEdit(activity);
        assertEquals(1f, edit.getAlpha(), 0.01f);
        edit.performClick();
        assertEquals(ShelfEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
