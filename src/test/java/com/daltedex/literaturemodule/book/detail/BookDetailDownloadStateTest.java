package com.daltedex.literaturemodule.book.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.smartdialer.AppStartTest;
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
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

import server.AppServer;

/** A book's detail shows its download state (one detail per class: the download service goes with the process). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class BookDetailDownloadStateTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        AppStartTest.activatedInstall(server);
        // a connected device (its network passed the system's check), with the chapter download service bound
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), FileDownloadService.SeparateProcessService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        // the download service goes with the process (the next test is a new one)
        com.liulishuo.filedownloader.FileDownloader.getImpl().unBindService();
        server.stop();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    @Test
    public void detailOfABookNotYetDownloadedShowsTheDownloadIcon() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class);
        open.putExtra("entrance", (java.io.Serializable) new BookDetailEntrance(1003L, "", null));
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, open).setup().get();
        settle();
        assertEquals("The Cartographer's Lie", ((TextView) detail.findViewById(R.id.stbTitle)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_download).getVisibility());
    }
}
