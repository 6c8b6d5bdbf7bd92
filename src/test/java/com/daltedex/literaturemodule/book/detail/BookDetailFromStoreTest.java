/*
 * Walks the UI from HomeActivity's store tab to the BookDetailActivity built from the intent that
 * the tap started. From there it exercises the catalog dialog (including after a recreate), the
 * author page, the shelf button, the share sheet's Facebook entry and the read button. Each step
 * is checked by the activity it starts or the state it leaves. setUp starts the local server,
 * activates the install against it, marks the active network validated and binds the download
 * service's binder in-process. settle() is called between steps so that posted work and network
 * replies have landed before each assert.
 */
package com.daltedex.literaturemodule.book.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.book.author.AuthorPageActivity;
import com.daltedex.literaturemodule.book.read.readerpage.ReaderActivity;
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository;
import com.daltedex.literaturemodule.book.store.flow.StoreFlowFragment;
import com.daltedex.smartdialer.AppStartTest;
import com.daltedex.smartdialer.home.HomeActivity;
import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.hifiction.novel.android.R;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

import server.AppServer;

/** A book tapped in the store tab opens its detail: info, chapters catalog, the author's page, add to shelf, share, start reading. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class BookDetailFromStoreTest {

    /**
     * A new server per test, since JUnit 4 creates a new test instance for each method.
     */
    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        // The install is activated before the network and service setup, and before any activity
        // is built.
        AppStartTest.activatedInstall(server);
        // a connected device (its network passed the system's check), with the chapter download service bound
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The capability is added to a fresh NetworkCapabilities and then attached to the active
        // network, so connectivity checks that look for NET_CAPABILITY_VALIDATED see the device as
        // online.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The intent is only used for its component name, which maps binds of the separate-process
        // download service to a binder taken from a service built here.
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), FileDownloadService.SeparateProcessService.class);
        // Robolectric does not create services on bind by itself; registering the component with
        // this binder makes the app's bindService calls receive it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        // the download service goes with the process (the next test is a new one)
        com.liulishuo.filedownloader.FileDownloader.getImpl().unBindService();
        server.stop();
    }

    /**
     * settle() does 40 rounds of 50 ms of main-looper time plus a 25 ms real sleep, about 2 s of
     * looper time and 1 s of wall time. The sleep lets background threads post their results, and
     * the next idle runs them.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    /** The chapter list of the open catalog dialog. */
    private static ListView catalogOf(BookDetailActivity detail) {
        // This stays null if no BookDetailCatalogFragment is attached, so callers must open the
        // catalog first; if there are several, the last one wins.
        ListView catalog = null;
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookDetailCatalogFragment) catalog = f.getView().findViewById(R.id.frag_book_catalog_recycler);
        }
        return catalog;
    }

    @Test
    public void storeBookOpensItsDetail() throws Exception {
        // as Android starts the app: the manifest's Facebook init provider runs and the INTERNET permission is held
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // INTERNET is granted before HomeActivity is built, so the app sees it from its first
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and can be clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.item_store).performClick();
        settle();
        RecyclerView store = null;
        // Hidden fragments are skipped so the store list belongs to the visible store fragment; if
        // none is found, store stays null and the click below throws.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof StoreFlowFragment && !f.isHidden()) store = f.getView().findViewById(R.id.recycler);
        }
        ((View) store.findViewById(R.id.tv_book_name_new).getParent()).performClick();
        settle();
        // Robolectric records the started intent but does not launch it; reading it here consumes
        // it, and the detail activity is built from it on the next line.
        Intent opened = shadowOf(home).getNextStartedActivity();

        // The controller is kept so the activity can be recreated later, as on a screen turn.
        ActivityController<BookDetailActivity> page = Robolectric.buildActivity(BookDetailActivity.class, opened).setup();
        BookDetailActivity detail = page.get();
        settle();
        assertEquals("The Cartographer's Lie", ((TextView) detail.findViewById(R.id.stbTitle)).getText().toString());
        // the book is not downloaded yet: its download icon shows
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_download).getVisibility());

        detail.findViewById(R.id.bookCatalogContainer).performClick();
        settle();
        // The chapter count is saved so it can be compared with the catalog rebuilt after
        // recreate.
        int chapters = catalogOf(detail).getAdapter().getCount();
        assertTrue(chapters > 1);
        // a turn of the screen rebuilds the open catalog with its chapters (the page's reload then closes it)
        detail = page.recreate().get();
        // A height above zero shows the rebuilt catalog was laid out, not just re-added.
        assertTrue(catalogOf(detail).getHeight() > 0);
        assertEquals(chapters, catalogOf(detail).getAdapter().getCount());
        // Settling after the checks lets the page reload run before the author tap.
        settle();

        // the author's page shows the author's two books
        detail.findViewById(R.id.bookAuthorView).performClick();
        // Only the intent is read here; the author activity is built from it on the next lines.
        Intent authorPage = shadowOf(detail).getNextStartedActivity();
        assertEquals(AuthorPageActivity.class.getName(), authorPage.getComponent().getClassName());
        AuthorPageActivity author = Robolectric.buildActivity(AuthorPageActivity.class, authorPage).setup().get();
        RecyclerView books = author.findViewById(R.id.rv_books);
        // Up to 20 settle rounds (about 40 s of looper time), stopping early once the list has
        // rows.
        for (int i = 0; i < 20 && books.getChildCount() == 0; i++) settle();
        assertTrue(books.getHeight() > 0);
        // Exactly two laid-out rows, one per book by this author on the server.
        assertEquals(2, books.getChildCount());

        detail.findViewById(R.id.bookShelf).performClick();
        settle();
        // Book 1003 is the store book opened above; its shelf flag is read back from the local
        // repository.
        assertTrue(BookRepository.getInstance().getBookById(1003L).getShelfed());

        // share: the sheet's Facebook entry sends the book's link out
        detail.findViewById(R.id.stbEndIcon).performClick();
        settle();
        // The share sheet is found by its fragment tag; the cast assumes it is a DialogFragment
        // and that it is showing.
        DialogFragment sheet = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("BookDetailShareDialog");
        sheet.getDialog().findViewById(R.id.iv_fb).performClick();
        settle();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        // The link must start with the local server's base URL, so the shared URL is built from
        // the current host.
        assertTrue(String.valueOf(share.getExtras()).contains(server.baseUrl() + "share/book/1003"));

        detail.findViewById(R.id.bookRead).performClick();
        // No settle is needed here: the reader intent is already recorded when the click returns.
        Intent read = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
    }
}
