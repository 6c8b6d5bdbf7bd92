/*
 * Starts the local AppServer before each test, writes its base URL under the host preference key,
 * and asks the NetHandler singleton for one book's info, blocking on the returned stream's first
 * item. The checks cover the parsed fields and that exactly one request reached the attachment
 * path; tearDown stops the server.
 */
package com.daltedex.literaturemodule.data.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.data.net.module.book.RespBook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.AppServer;

/** Book data from the app's server through NetHandler, with the host a setting pointed at the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class NetHandlerTest {
    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so baseUrl() is only read after start().
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bookInfoIsFetchedFromTheServer() {
        // blockingFirst waits for the first item and rethrows any stream error on the test thread.
        RespBook resp = NetHandler.Companion.getInst().fetchBookInfo(1001L).blockingFirst();

        assertEquals(1001L, resp.result.getBookId());
        assertEquals("The Lighthouse Letters", resp.result.getBookTitle());
        assertTrue(resp.result.getAttachment().endsWith(".zip"));
        assertEquals(1, server.requests("hiReader/pay_vip/attachment").size());
    }
}
