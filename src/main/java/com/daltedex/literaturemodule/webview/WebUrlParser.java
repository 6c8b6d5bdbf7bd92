package com.daltedex.literaturemodule.webview;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.daltedex.library.bean.BookListIDBean;
import com.daltedex.library.bean.CalendarReminderCfg;
import com.daltedex.library.bean.H5Bean;
import com.daltedex.library.bean.H5BookStoreCategory;
import com.daltedex.library.bean.H5BookStoreRank;
import com.daltedex.library.bean.RightButtonEntity;
import com.daltedex.library.bean.SearchBean;
import com.daltedex.library.bean.StoreTabBean;
import com.daltedex.library.bean.WebScriptButtonEntity;
import com.daltedex.library.bean.WebViewTitleBarBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own; the two dispatch helpers forward to dispatchAction and handleAction
 * inherited from WebViewActionRouter.
 */
public class WebUrlParser extends WebViewActionRouter {

    public static ArrayMap<String, String> parseQueryParams(String url) {
        ArrayMap<String, String> result = new ArrayMap<String, String>();
        if (url == null || TextUtils.isEmpty(url)) {
            return result;
        }
        // Only array[1] is used, so for "a?b=1?c=2" just "b=1" is read. A trailing "#..." is not
        // stripped and stays in the last value.
        String[] array = url.trim().split("\\?");
        if (array.length < 2) {
            // no query args exists
            return result;
        }
        array = array[1].split("&");
        for (String e : array) {
            String[] param = e.split("=");
            if (param.length >= 2) {
                result.put(param[0], param[1]);
            }
        }
        return result;
    }

    public static boolean dispatchUrl(Context context, String url) {
        // Passes null as the third argument and returns whatever dispatchAction reports.
        return dispatchAction(context, url, null);
    }

    public static boolean dispatchUrlQuietly(Context context, String url) {
        // Same as dispatchUrl but routes through handleAction instead of dispatchAction.
        return handleAction(context, url, null);
    }

    public static String appendUrlSource(String url, String source) {
        if (TextUtils.isEmpty(url)) return url;

        if (TextUtils.isEmpty(source)) return url;

        String result = url;
        if (url.contains("?")) {
            result = result + "&url_source=" + source;
        } else {
            result = result + "?url_source=" + source;
        }
        return result;
    }

    public static String getUrlSource(String url) {
        String ret = null;
        try {
            // Uri.getQueryParameter decodes the value; a missing parameter or any exception leaves
            // ret null.
            Uri uri = Uri.parse(url);
            ret = uri.getQueryParameter("url_source");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    public static synchronized <T> T parseResult(String url, Class<T> clz) {
        T bean = null;
        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            // Without the marker check, lastIndexOf's -1 plus 7 would give substring(6), and Gson
            // would get arbitrary text. Because lastIndexOf is used, a "result=" inside the JSON
            // itself becomes the split point.
            if (!TextUtils.isEmpty(decodeUrl) && decodeUrl.contains("result=")) {
                String json = decodeUrl.substring(decodeUrl.lastIndexOf("result=") + "result=".length());
                Gson gson = new Gson();
                bean = gson.fromJson(json, clz);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }


    public static synchronized SearchBean parseSearchBean(String url) {
        // No prefix is checked here; any URL with a decodable "result=" payload yields a
        // SearchBean.
        return parseResult(url, SearchBean.class);
    }

    public static synchronized H5Bean parseImmersiveH5(String url) {
        H5Bean h5Bean = null;
        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // There is no "result=" check after the prefix test. A URL lacking the marker hands the
        // text from index 6 to Gson, and any exception leaves h5Bean null.
        if(!TextUtils.isEmpty(decodeUrl) && decodeUrl.startsWith("literature://immersiveH5Web")){
            try {
                String json = decodeUrl.substring(decodeUrl.lastIndexOf("result=")+"result=".length());
                Gson gson = new Gson();
                h5Bean = gson.fromJson(json,H5Bean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return h5Bean;
    }

    /**
     * Same steps as parseImmersiveH5, gated on the "entranceH5Web" prefix instead.
     */
    public static synchronized H5Bean parseEntranceH5(String url){
        H5Bean h5Bean = null;
        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(decodeUrl) && decodeUrl.startsWith("literature://entranceH5Web")) {
            try {
                String json = decodeUrl.substring(decodeUrl.lastIndexOf("result=")+"result=".length());
                Gson gson = new Gson();
                h5Bean = gson.fromJson(json,H5Bean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return  h5Bean;
    }

    public static synchronized StoreTabBean parseStoreTab(String url){
        // Like parseSearchBean, this relies on parseResult and so accepts any scheme.
        return parseResult(url, StoreTabBean.class);
    }

    /**
     * Produces the same H5BookStoreRank type as parseCityRankingList; only the accepted prefix
     * differs.
     */
    public static synchronized H5BookStoreRank parseRankingList(String url){
        H5BookStoreRank h5BookStoreRank = null;
        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(!TextUtils.isEmpty(decodeUrl) && decodeUrl.startsWith("literature://entranceRankingList")){
            try {
                String json = decodeUrl.substring(decodeUrl.lastIndexOf("result=")+"result=".length());
                Gson gson = new Gson();
                h5BookStoreRank = gson.fromJson(json,H5BookStoreRank.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return h5BookStoreRank;
    }

    public static synchronized H5BookStoreCategory parseCityCategory(String url){
        H5BookStoreCategory h5BookStoreCategory = null;
        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(!TextUtils.isEmpty(decodeUrl) && decodeUrl.startsWith("literature://entranceCityCategory")){
            try {
                String json = decodeUrl.substring(decodeUrl.lastIndexOf("result=")+"result=".length());
                Gson gson = new Gson();
                h5BookStoreCategory = gson.fromJson(json,H5BookStoreCategory.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return h5BookStoreCategory;
    }

    public static synchronized H5BookStoreRank parseCityRankingList(String url){
        H5BookStoreRank h5BookStoreRank = null;
        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(!TextUtils.isEmpty(decodeUrl) && decodeUrl.startsWith("literature://entranceCityRankingList")){
            try {
                String json = decodeUrl.substring(decodeUrl.lastIndexOf("result=")+"result=".length());
                Gson gson = new Gson();
                h5BookStoreRank = gson.fromJson(json,H5BookStoreRank.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return h5BookStoreRank;
    }

    public static synchronized RightButtonEntity parseRightButtonEvent(String url){
        RightButtonEntity rightButtonEntity = null;

        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Both the rightButtonEvent and multiButtonEvent prefixes decode into the same
        // RightButtonEntity.
        if(!TextUtils.isEmpty(decodeUrl) &&(decodeUrl.startsWith("literature://rightButtonEvent")|| decodeUrl.startsWith("literature://multiButtonEvent"))){
            try {
                String json = decodeUrl.substring(decodeUrl.lastIndexOf("result=")+"result=".length());
                Gson gson = new Gson();
                rightButtonEntity = gson.fromJson(json,RightButtonEntity.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rightButtonEntity;
    }

    /**
     * Never returns null. A wrong prefix, a decode failure, a Gson exception, or a null from Gson
     * (such as an empty payload) all yield a fresh empty list.
     */
    public static synchronized List<WebScriptButtonEntity> parseRegisterButtons(String url){
        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(!TextUtils.isEmpty(decodeUrl) && decodeUrl.startsWith("literature://registerButton")){
            try {
                String json = decodeUrl.substring(decodeUrl.lastIndexOf("result=")+"result=".length());
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // WebScriptButtonEntity objects rather than generic maps.
                List<WebScriptButtonEntity> list = gson.fromJson(json, new TypeToken<List<WebScriptButtonEntity>>() {}.getType());
                return list != null ? list : new ArrayList<WebScriptButtonEntity>();
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }
        return new ArrayList<>();
    }


    public static synchronized WebViewTitleBarBean parseImmersiveTitleBar(String url) {
        WebViewTitleBarBean webViewTitleBarBean = null;
        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(!TextUtils.isEmpty(decodeUrl) && decodeUrl.startsWith("literature://immersive")){
            try {
                String json = decodeUrl.substring(decodeUrl.lastIndexOf("result=")+"result=".length());
                Gson gson = new Gson();
                webViewTitleBarBean = gson.fromJson(json,WebViewTitleBarBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return webViewTitleBarBean;
    }

    /**
     * No prefix or "result=" check at all. A URL without the marker feeds the text from index 6 to
     * Gson, and any failure returns null.
     */
    public static synchronized BookListIDBean parseBookListId(String url){
        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            // a null decodeUrl ends up in the catch below
            String json = decodeUrl.substring(decodeUrl.lastIndexOf("result=")+"result=".length());
            Gson gson = new Gson();
            return gson.fromJson(json,BookListIDBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same unchecked pattern as parseBookListId, decoding into BookEntranceTransferBean.
     */
    public static synchronized BookEntranceTransferBean parseBookEntranceTransfer(String url){
        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            // a null decodeUrl ends up in the catch below
            String json = decodeUrl.substring(decodeUrl.lastIndexOf("result=")+"result=".length());
            Gson gson = new Gson();
            return gson.fromJson(json,BookEntranceTransferBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same unchecked pattern as parseBookListId, decoding into AuthorEntranceBean.
     */
    public static synchronized AuthorEntranceBean parseAuthorEntrance(String url){
        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            // a null decodeUrl ends up in the catch below
            String json = decodeUrl.substring(decodeUrl.lastIndexOf("result=")+"result=".length());
            Gson gson = new Gson();
            return gson.fromJson(json,AuthorEntranceBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike its neighbours, this method is not synchronized. Any mismatch or exception falls
     * through to the final null.
     */
    public static CalendarReminderCfg parseCalendarReminder(String url){
        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(!TextUtils.isEmpty(decodeUrl) && decodeUrl.startsWith("literature://calendarDailyRemind")){
        try {
                String json = decodeUrl.substring(decodeUrl.lastIndexOf("result=")+"result=".length());
                Gson gson = new Gson();
               return gson.fromJson(json,CalendarReminderCfg.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static synchronized String getRefreshParam(String url) {
        String decodeUrl = null;
        try {
            decodeUrl = URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(!TextUtils.isEmpty(decodeUrl) && decodeUrl.startsWith("literature://refresh")){
            // This early return keeps substring from starting at index 6 when the marker is
            // absent.
            if (!decodeUrl.contains("result=")) return "";
            return decodeUrl.substring(decodeUrl.lastIndexOf("result=")+"result=".length());
        }
       return "";
    }

}
