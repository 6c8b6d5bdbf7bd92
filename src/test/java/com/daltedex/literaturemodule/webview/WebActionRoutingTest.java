/*
 * Robolectric tests of the web action router and the URL parser. The first test installs a
 * callback that accepts only book-detail actions and records the parsed book id, then dispatches
 * an encoded app link and an ordinary web address. The other two tests check parser edge cases.
 * tearDown clears the callback so the static router does not carry it into later tests.
 */
package com.daltedex.literaturemodule.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daltedex.library.core.AppConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** A page's literature:// action reaches the app's registered handler with its decoded payload. */
@RunWith(RobolectricTestRunner.class)
public class WebActionRoutingTest {

    @After
    public void tearDown() {
        WebViewActionRouter.setCallback(null);
    }

    @Test
    public void bookDetailLinkIsRoutedWithItsBook() throws Exception {
        List<Long> opened = new ArrayList<>();
        WebViewActionRouter.setCallback(new WebViewActionCallback() {
            @Override
            public boolean interceptAction(Context context, String url, WebViewParams params) {
                return false;
            }

            @Override
            public boolean handleAction(Context context, String url, WebViewParams params) {
                // Declines every other action by returning false. An accepted link adds exactly
                // one id, which the size check below relies on.
                if (WebViewActionRouter.parseAction(url) != AppConstants.WEBVIEW_ACTION.ENTRANCE_BOOK_DETAIL) return false;
                // parseBookEntranceTransfer decodes the result parameter and reads bookId from its
                // JSON, here 1003.
                opened.add(WebUrlParser.parseBookEntranceTransfer(url).getBookId());
                return true;
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        String link = "literature://entranceBookDetail?result=" + URLEncoder.encode("{\"bookId\":1003,\"ntu\":\"6100100000\"}", "utf-8");

        assertTrue(WebUrlParser.dispatchUrl(context, link));
        assertEquals(1, opened.size());
        assertEquals(1003L, (long) opened.get(0));
        // an address that is no app action is left to the page
        assertFalse(WebUrlParser.dispatchUrl(context, "https://example.org/help"));
    }

    @Test
    public void aLonePercentSignGivesNoPayload() {
        // "100%" is no escape: the page's link is not decoded and nothing is parsed from it
        assertNull(WebUrlParser.parseResult("literature://entranceNewSearch?result={\"defaltTag\":\"100%\"}", Object.class));
    }

    @Test
    public void aRefreshLinkWithoutResultHasNoScript() {
        // A refresh link with no result parameter gives the empty string, not null.
        assertEquals("", WebUrlParser.getRefreshParam("literature://refresh"));
    }
}
