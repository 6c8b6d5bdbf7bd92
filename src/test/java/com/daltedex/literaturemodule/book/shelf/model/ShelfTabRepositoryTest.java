/*
 * Uploads two shelf entries through ShelfTabRepository to the local AppServer and then syncs. It
 * expects both book ids back with result code 2000, and the upload recorded as a POST. setUp
 * starts the server and points the host preference and Retrofit's global domain at it. await turns
 * the repository's suspend functions into blocking calls from Java.
 */
package com.daltedex.literaturemodule.book.shelf.model;

import static org.junit.Assert.assertEquals;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.net.model.HttpResult;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.book.shelf.ShelfUploadBean;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** The shelf tab keeps the shelf on the server: the books uploaded are the books the next sync reads back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class ShelfTabRepositoryTest {
    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        // The server's base URL is stored under the current-host key, and the next line expects
        // AppHostUrlManager to hand that URL back.
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        // The global domain set here is the one RetrofitUrlManager puts into requests, so the
        // repository's calls go to the local server.
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T> T await(Function1<Continuation<? super T>, Object> call) throws InterruptedException {
        // A Java lambda taking a scope and a continuation serves as the suspend block; passing
        // that continuation on to the suspend function lets runBlocking wait for its result and
        // rethrow any failure.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> call.invoke(cont));
    }

    @Test
    public void uploadedShelfIsReadBackOnSync() throws Exception {
        ShelfTabRepository repository = new ShelfTabRepository();
        ArrayList<ShelfUploadBean> shelf = new ArrayList<>();
        shelf.add(new ShelfUploadBean(1002L, "002_shelf", "2"));
        // Uploaded in the order 1002, 1001; the checks below use contains, so the order the sync
        // returns does not matter.
        shelf.add(new ShelfUploadBean(1001L, "002_shelf", "2"));

        ShelfTabRepositoryTest.<HttpResult<com.daltedex.library.net.model.ActionResult>>await(c -> repository.uploadShelf(shelf, c));
        HttpResult<RecommendBooksResult> synced =
                ShelfTabRepositoryTest.<HttpResult<RecommendBooksResult>>await(c -> repository.synBookFromServer(c));

        assertEquals(2000, synced.getResultCode());
        List<Long> ids = new ArrayList<>();
        for (Book b : synced.getResult().getBooks()) ids.add(b.getBookId());
        assertEquals(2, ids.size());
        assertEquals(true, ids.contains(1001L) && ids.contains(1002L));
        // The first request recorded on the bookrack path is the upload.
        assertEquals("POST", server.requests("hiReader/user/bookrack").get(0).method);
    }
}
