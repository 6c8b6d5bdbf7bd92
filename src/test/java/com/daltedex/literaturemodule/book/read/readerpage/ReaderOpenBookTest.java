package com.daltedex.literaturemodule.book.read.readerpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.literaturemodule.book.read.BookReadEntrance;
import com.daltedex.literaturemodule.book.shelf.ShelfDb;
import com.daltedex.literaturemodule.global.ActivityLauncher;
import com.dalmeria.readerlib.model.ContentData;
import com.dalmeria.readerlib.model.LineData;
import com.dalmeria.readerlib.model.PageData;
import com.dalmeria.readerlib.page.PageFactory;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.dalmeria.readerlib.page.PageStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** A book opens in the reader as the app opens it: chapters and the chapter zip from the server, text paged, pages turn. */
@RunWith(RobolectricTestRunner.class)
public class ReaderOpenBookTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
        ShelfDb.useMemoryStore();
        // the download service the app binds (its own process on a device) runs here, bound as Android binds it
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
    }

    @After
    public void tearDown() {
        // the download service goes with the process (the next test is a new one)
        com.liulishuo.filedownloader.FileDownloader.getImpl().unBindService();
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The text of the pages of the chapter on screen. */
    private static String chapterText(PageFactory pages) {
        StringBuilder text = new StringBuilder();
        for (PageData page : pages.getCurPageList()) {
            for (ContentData line : page.getLines()) if (line instanceof LineData) text.append(((LineData) line).getMContent());
        }
        return text.toString();
    }

    @Test
    public void bookOpensAndPagesTurnAcrossChapters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityLauncher.INSTANCE.startReader(app, new BookReadEntrance(1001L, null), "BOOK_FROM_DETAIL", false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().windowFocusChanged(true).get();
        PageFactory pages = reader.getPageFactory();
        waitFor(() -> pages.getPageStatus() == PageStatus.STATUS_FINISH && pages.getCurPageList() != null);

        // chapter 1 came as its zip (the server's chapter text) and is paged
        assertEquals(0, pages.getChapterPos());
        assertTrue(chapterText(pages).contains("The ferry horn sounded twice"));
        assertFalse(server.requests("static/chapters/1001_1_").isEmpty());
        pages.skipToPage(pages.getCurPageList().size() - 1);
        assertTrue(pages.next());
        waitFor(() -> pages.getChapterPos() == 1 && pages.getPageStatus() == PageStatus.STATUS_FINISH);
        assertEquals(0, pages.getCurPage().getPosition());
        assertTrue(chapterText(pages).contains("The tin box held forty letters"));
        assertTrue(pages.prev());
        assertEquals(0, pages.getChapterPos());
    }
}
