/*
 * Two lookup tables with the same contents, each indexed by AppConstants.WEBVIEW_ACTION ordinal,
 * turn a constant into a case number for branching: ENTRANCE_BOOK_DETAIL gives 1,
 * ENTRANCE_BOOK_READ gives 2, and any other constant reads 0.
 */
package com.daltedex.literature.officialpush;

import com.daltedex.library.core.AppConstants;

public final class WebViewActionSwitchMap {
    public static final int[] $SwitchMap$com$daltedex$library$core$AppConstants$WEBVIEW_ACTION = new int[AppConstants.WEBVIEW_ACTION.values().length];
    public static final int[] $SwitchMap$com$daltedex$library$core$AppConstants$WEBVIEW_ACTION$;

    static {
        $SwitchMap$com$daltedex$library$core$AppConstants$WEBVIEW_ACTION[AppConstants.WEBVIEW_ACTION.ENTRANCE_BOOK_DETAIL.ordinal()] = 1;
        $SwitchMap$com$daltedex$library$core$AppConstants$WEBVIEW_ACTION[AppConstants.WEBVIEW_ACTION.ENTRANCE_BOOK_READ.ordinal()] = 2;
        // The second table is sized and filled only here, after the first; both lengths come from
        // values(), so every ordinal stays in range if constants are added.
        $SwitchMap$com$daltedex$library$core$AppConstants$WEBVIEW_ACTION$ = new int[AppConstants.WEBVIEW_ACTION.values().length];
        $SwitchMap$com$daltedex$library$core$AppConstants$WEBVIEW_ACTION$[AppConstants.WEBVIEW_ACTION.ENTRANCE_BOOK_DETAIL.ordinal()] = 1;
        $SwitchMap$com$daltedex$library$core$AppConstants$WEBVIEW_ACTION$[AppConstants.WEBVIEW_ACTION.ENTRANCE_BOOK_READ.ordinal()] = 2;
    }
}
