/*
 * Robolectric tests of the in-app web screen. Each test builds the screen from an intent with a
 * webview_url extra and finds its CommonWebView by walking the window's view tree. One test checks
 * the last URL the shadow web view loaded. One feeds an app link to the web view client and checks
 * the book detail screen the app starts. One writes a value through the page's JS bridge and
 * checks that the app's own preference with the same key is unchanged.
 */
package com.daltedex.literaturemodule.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.daltedex.library.utils.PrefsManager;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.book.detail.BookDetailActivity;
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;

/** The in-app web screen loads the page it is opened with in its web view and hands the page's app links to the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class CTWebViewActivityTest {

    /**
     * Depth-first search in child order. Returns the view itself if it is a CommonWebView,
     * otherwise the first one found below it, or null when there is none.
     */
    private static CommonWebView find(View view) {
        if (view instanceof CommonWebView) return (CommonWebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CommonWebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void opensTheGivenPage() {
        // Port 9 on the loopback address. The shadow web view only records the URL, so nothing is
        // fetched.
        String page = "http://127.0.0.1:9/help/faq.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CTWebViewActivity.class)
                .putExtra("webview_url", page)
                .putExtra("webview_title", "Help");
        CTWebViewActivity activity = Robolectric.buildActivity(CTWebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        CommonWebView webView = find(activity.getWindow().getDecorView());
        assertNotNull(webView);
        // getLastLoadedUrl reports what was passed to loadUrl, so this confirms the screen loaded
        // its extra unchanged.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aBookLinkInThePageOpensTheBookThroughTheAppsHandler() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CTWebViewActivity.class)
                .putExtra("webview_url", "http://127.0.0.1:9/act.html");
        CTWebViewActivity activity = Robolectric.buildActivity(CTWebViewActivity.class, intent).setup().get();
        CommonWebView webView = find(activity.getWindow().getDecorView());
        // The JSON payload is URL-encoded into the result parameter, as a page's link would carry
        // it. bookId 1003 is the value the detail intent is checked for.
        String link = "literature://entranceBookDetail?result=" + URLEncoder.encode("{\"bookId\":1003,\"ntu\":\"6100100000\"}", "utf-8");

        // the page navigates to an app link: the handler the Application registered opens the book's detail
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The entrance extra is a serialized BookDetailEntrance, and the book id from the link's
        // payload must survive the routing.
        assertEquals(1003L, ((BookDetailEntrance) opened.getSerializableExtra("entrance")).getBookId());
    }

    @Test
    public void aPagesStoredValueComesBackWithoutTouchingTheAppsOwn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CTWebViewActivity.class)
                .putExtra("webview_url", "http://127.0.0.1:9/act.html");
        CTWebViewActivity activity = Robolectric.buildActivity(CTWebViewActivity.class, intent).setup().get();
        DaltedexJsApi bridge = find(activity.getWindow().getDecorView()).getDaltedexJsApi();
        // The app's own value is stored first, so a page write that leaked into the app's store
        // would show up as a change to it.
        PrefsManager.getInstance().putString("search_history", "[\"dragons\"]");

        // The page writes a JSON object naming the key and its value. The read back below must
        // return the page's "[]".
        bridge.setH5ToNative("{\"key\":\"search_history\",\"value\":\"[]\"}");

        assertEquals("[]", bridge.getH5FromNative("search_history"));
        assertEquals("[\"dragons\"]", PrefsManager.getInstance().getString("search_history", ""));
    }
}
