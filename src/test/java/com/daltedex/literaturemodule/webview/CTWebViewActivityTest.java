package com.daltedex.literaturemodule.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.daltedex.library.utils.ShadowMMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The in-app web screen loads the page it is opened with in its web view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class CTWebViewActivityTest {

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
        String page = "http://127.0.0.1:9/help/faq.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CTWebViewActivity.class)
                .putExtra("webview_url", page)
                .putExtra("webview_title", "Help");
        CTWebViewActivity activity = Robolectric.buildActivity(CTWebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        CommonWebView webView = find(activity.getWindow().getDecorView());
        assertNotNull(webView);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }
}
