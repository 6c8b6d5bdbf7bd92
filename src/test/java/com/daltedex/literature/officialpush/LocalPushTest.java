/*
 * Simulates a tap on a local push notification and checks that it starts the book detail screen.
 * The test attaches the app, installs a DeepLinkHandler as the router's callback, builds a push
 * bundle with an action URL, hands it to NotificationHandler and reads the next activity the
 * application started.
 */
package com.daltedex.literature.officialpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.book.detail.BookDetailActivity;
import com.daltedex.literaturemodule.webview.DeepLinkHandler;
import com.daltedex.literaturemodule.webview.WebViewActionRouter;
import com.dorvitec.business.wwkk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A tap on a local push opens the push's target screen (here a book's detail). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class LocalPushTest {

    @Test
    public void localPushOpensTheBookItNames() {
        Application app = RuntimeEnvironment.getApplication();
        wwkk.attach(app);
        // Registered before the tap is handled; the test expects the push's URL to be routed from
        // here to the book detail.
        WebViewActionRouter.setCallback(new DeepLinkHandler());

        Bundle push = new Bundle();
        // The action URL carries its arguments as JSON in the result parameter, here a book id of
        // 7.
        push.putString("actionUrl", "literature://entranceBookDetail?result={\"bookId\":7}");
        push.putString("recordType", "update");
        // The push data travels as a Bundle under the "localPush" extra of the tap's Intent.
        Intent tap = new Intent().putExtra("localPush", push);

        new NotificationHandler().handleLocalPush(tap);

        // Returns the next Intent the application asked to start, or null if none.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(BookDetailActivity.class.getName(), opened.getComponent().getClassName());
    }
}
