package com.daltedex.literaturemodule.webview;

import android.content.Context;

import com.daltedex.library.core.AppConstants;

public abstract class WebViewActionRouter {

    /**
     * Null until setCallback is called; while it is null both forwarding methods return false.
     */
    protected static WebViewActionCallback callback;

    public static synchronized AppConstants.WEBVIEW_ACTION parseAction(String url){
        url = url.trim();
        if (url.startsWith("literature://share")) {
            return AppConstants.WEBVIEW_ACTION.SHARE;
        }else if (url.startsWith("literature://showShare")) {
            return AppConstants.WEBVIEW_ACTION.SHOW_SHARE;
        }else if (url.startsWith("literature://rightButtonEvent")) {//显示右上角按钮
            return AppConstants.WEBVIEW_ACTION.SHOW_RIGHT;
        }else if (url.startsWith("literature://multiButtonEvent")) {//多个按钮显示
            return AppConstants.WEBVIEW_ACTION.MULTI_SHOW_RIGHT;
        }else if (url.startsWith("literature://goBackEvent")) {//重写返回按钮
            return AppConstants.WEBVIEW_ACTION.GO_BACK_EVENT;
        }else if (url.startsWith("literature://registerButton")) {
            return AppConstants.WEBVIEW_ACTION.REGISTER_BUTTON;
        }else if (url.startsWith("literature://entranceBookDetail")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_BOOK_DETAIL;
        }else if (url.startsWith("literature://BookListentrance")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_BOOK_LIST;
        }else if (url.startsWith("literature://entranceBookListDetail")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_BOOK_LIST_DETAIL;
        }else if (url.startsWith("literature://entranceBookRead")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_BOOK_READ;
        }else if (url.startsWith("literature://entranceListen")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_AUDIO_PLAY;
        }else if (url.startsWith("literature://entranceVideo")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_SHORTS_PLAY;
        }else if (url.startsWith("literature://author")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_AUTHOR_PAGE;
        }else if (url.startsWith("literature://entrancePurchaseAct")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_PURCHASE_ACT;
        }else if (url.startsWith("literature://entranceActFestival")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_ACT_FESTIVAL;
        } else if (url.startsWith("literature://entranceH5Web")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_H5WEB;
        } else if (url.startsWith("literature://entranceWelfare")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_WELFARE;
        } else if (url.startsWith("literature://entranceMine")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_MINE;
        } else if (url.startsWith("literature://entranceShorts")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_SHORTS;
        } else if (url.startsWith("literature://entranceTrailer")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_SHORT_TRAILER;
        }else if (url.startsWith("literature://entranceStore")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_STORE;
        } else if (url.startsWith("literature://entranceShelf")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_SHELF;
        }  else if (url.startsWith("literature://immersiveH5Web")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_H5WEB_IMMERSIVE;
        } else if (url.startsWith("literature://immersive")) {
            return AppConstants.WEBVIEW_ACTION.IMMERSIVE;
        }else if (url.startsWith("literature://entrancePermission")){
            return AppConstants.WEBVIEW_ACTION.SETTING_PERMISSIONS;
        }else if (url.startsWith("literature://refresh")) {
            return AppConstants.WEBVIEW_ACTION.REFRESH;
        }else if (url.startsWith("literature://h5LoadTimeOut")) {
            return AppConstants.WEBVIEW_ACTION.H5_LOAD_TIME_OUT;
        }else if (url.startsWith("literature://entranceRankingList")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_RANK_LIST;
        }else if (url.startsWith("literature://entranceCityCategory")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_STORE_CATEGORY;
        } else if (url.startsWith("literature://entranceCityRankingList")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_STORE_RANK;
        } else if (url.startsWith("literature://goUserPrivacy")) {
            return AppConstants.WEBVIEW_ACTION.GO_USER_PRIVACY;
        } else if (url.startsWith("literature://calendarDailyRemind")) {
            return AppConstants.WEBVIEW_ACTION.CALENDAR_DAILY_REMIND;
        } else if (url.startsWith("literature://entranceNewSearch")) {
            return AppConstants.WEBVIEW_ACTION.GO_NEW_SEARCH;
        } else if (url.startsWith("literature://entranceNewCategoryPage")) {
            return AppConstants.WEBVIEW_ACTION.ENTRANCE_CATEGORY_PAGE;
        } else {
            return AppConstants.WEBVIEW_ACTION.LYG_DEFAULT;
        }
    }

    /**
     * Forwards to the callback's interceptAction, not its handleAction.
     */
    public static boolean handleAction(Context context, String url, WebViewParams params){
        if (callback == null) {
            return false;
        }
        return callback.interceptAction(context, url, params);
    }

    /**
     * Forwards to the callback's handleAction; context, url and params are passed through as
     * given.
     */
    public static boolean dispatchAction(Context context, String url, WebViewParams params){
        if (callback == null) {
            return false;
        }
        return callback.handleAction(context, url, params);
    }

    /**
     * Replaces the shared callback for all callers; passing null turns forwarding off again.
     */
    public static void setCallback(WebViewActionCallback callback) {
        WebViewActionRouter.callback = callback;
    }
}
