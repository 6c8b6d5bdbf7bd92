/*
 * Callback for page show, hide and click events, each carrying a page type, a page uid and an
 * optional page name and page id. The nested DefaultImpls helpers take the same arguments plus an
 * int bit mask and a marker object. Each set mask bit replaces the matching argument with null
 * before the call is delegated to the callback. A non-null marker is rejected outright.
 */
package com.cloud.autotrack.tracer.collect;

import androidx.annotation.Nullable;

public interface PageEventCallback {
    void onPageShow(String pageType, String pageUid, @Nullable String pageName, @Nullable String pageId) ;

    void onPageHide(String pageType, String pageUid,@Nullable  String pageName, @Nullable String pageId);

    void onClick(String pageType, String pageUid, @Nullable String pageName, @Nullable String pageId);

    final class DefaultImpls {
        public static void onClick(PageEventCallback pageEventCallback, String pageType, String pageUid, String pageName, String pageId, int i, Object obj) {
            // A non-null marker throws UnsupportedOperationException before any argument is
            // touched or the callback runs.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onClick");
            }
            // onClick honours only bit 8, which stands for pageId, so pageUid and pageName always
            // pass through unchanged here.
            if ((i & 8) != 0) {
                pageId = null;
            }
            pageEventCallback.onClick(pageType, pageUid, pageName, pageId);
        }

        public static void onPageHide(PageEventCallback pageEventCallback, String pageType, String pageUid, String pageName, String pageId, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onPageHide");
            }
            // Mask bits map to argument positions: 2 is pageUid, 4 is pageName and 8 is pageId,
            // while pageType has no bit. For example, i = 12 nulls pageName and pageId but keeps
            // pageUid.
            if ((i & 2) != 0) {
                pageUid = null;
            }
            if ((i & 4) != 0) {
                pageName = null;
            }
            if ((i & 8) != 0) {
                pageId = null;
            }
            pageEventCallback.onPageHide(pageType, pageUid, pageName, pageId);
        }

        public static void onPageShow(PageEventCallback pageEventCallback, String pageType, String pageUid, String pageName, String pageId, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onPageShow");
            }
            // Same bit-to-argument mapping as onPageHide; for example, i = 2 passes pageUid as
            // null and leaves the rest unchanged.
            if ((i & 2) != 0) {
                pageUid = null;
            }
            if ((i & 4) != 0) {
                pageName = null;
            }
            if ((i & 8) != 0) {
                pageId = null;
            }
            pageEventCallback.onPageShow(pageType, pageUid, pageName, pageId);
        }
    }
}
