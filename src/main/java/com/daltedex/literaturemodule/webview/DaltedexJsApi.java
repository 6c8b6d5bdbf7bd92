/*
 * Methods exposed to page scripts through the JS bridge, plus calls from native code into the
 * page. Bridge methods serve toasts, reloads, opening a browser, host URLs, analytics records,
 * key-value storage in app preferences, status bar height, closing the web activity, signing and
 * login state; most catch parse errors and return quietly or with a fallback. The owning view
 * supplies the page URL via setURL and clears the context via releaseContext.
 */
package com.daltedex.literaturemodule.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.daltedex.dialer.base.account.Account2;
import com.daltedex.library.core2.ActivityStack;
import com.daltedex.library.core2.DeviceInfoHolder;
import com.daltedex.library.core2.GlobalConfig;
import com.daltedex.library.analytics.EventReporter;
import com.daltedex.library.bean.H5RecordBean;
import com.daltedex.library.bean.H5RecordMapBean;
import com.daltedex.library.bean.H5StorageBean;
import com.daltedex.library.core.EasterEgg;
import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.dsbridge.DWebView;
import com.daltedex.library.utils.ScreenUtil;
import com.daltedex.library.utils.PrefsManager;
import com.daltedex.library.utils.StringUtil;
import com.daltedex.library.utils.ToastUtils;
import com.daltedex.library.utils.HandlerUtils;
import com.daltedex.library.utils.StringUtils;
import com.daltedex.literaturemodule.webview.bean.WebSignInfo;
import com.google.gson.Gson;

import java.util.List;

@SuppressWarnings("unused")
public class DaltedexJsApi {

    /** Keeps a page's stored keys apart from the app's own preferences. */
    private static final String H5_KEY_PREFIX = "h5_";

    private final DWebView dWebView;
    /**
     * Set only through setContext and nulled by releaseContext; openBrowser dereferences it, so it
     * must be set before pages call that method.
     */
    private Context mContext;
    private String webUrl;

    public DaltedexJsApi(DWebView dWebView) {
        this.dWebView = dWebView;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void releaseContext() {
        this.mContext = null;
    }

    public void setURL(String url) {
        this.webUrl = url;
    }

    /*js调用，提示文字**/
    @JavascriptInterface
    public void showToast(final Object msg) {
        // Bridge methods run off the main thread, so the toast is posted to the main handler.
        HandlerUtils.getMainHandler().post(() -> ToastUtils.showToast(String.valueOf(msg)));
    }

    /**
     * js调用reload e.g、失败重新load
     */
    @JavascriptInterface
    public void reload(final Object msg) {
        dWebView.reload();
    }


    /*onPause时通知h5页面**/
    public void notifyPageOnPause() {
        try {
            // Pushes a pause notice to the page; any failure is swallowed.
            dWebView.callHandler("notifyPageOnPause", new Object[0]);
        } catch (Exception e){
        }
    }

    @JavascriptInterface
    public boolean openBrowser(final Object msg) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        //网址
        Uri content_url = Uri.parse(msg.toString());
        intent.setData(content_url);
        // Returns true only when some app can view the URL; a chooser is shown rather than a
        // default handler.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(Intent.createChooser(intent, "请选择浏览器"));
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public String getAppHostUrl(final Object msg) {
        return AppHostUrlManager.INSTANCE.getHostUrl();
    }

    @JavascriptInterface
    @Deprecated
    public String getH5HostUrl(final Object msg) {
        return AppHostUrlManager.INSTANCE.getCurrentH5Host();
    }

    @JavascriptInterface
    public void setMetisRecord(final Object bean) {
        try {
            // Malformed JSON ends the call silently, with nothing reported.
            H5RecordBean recordBean = new Gson().fromJson(bean.toString(), H5RecordBean.class);
            EventReporter.INSTANCE.report(recordBean.getPath(), recordBean.getKey(), recordBean.getMap());
        }catch (Exception e){
        }
    }

    @JavascriptInterface
    public void setRecord(final Object bean) {
        // Unlike setMetisRecord, parsing and reporting happen on the main thread.
        HandlerUtils.getMainHandler().post(() -> {
            try {
                H5RecordBean recordBean = new Gson().fromJson(bean.toString(), H5RecordBean.class);
                EventReporter.INSTANCE.reportValue(recordBean.getPath(),recordBean.getKey(),recordBean.getValue());
            }catch (Exception e){
            }
        });
    }

    @JavascriptInterface
    public void setMapRecord(final Object bean) {
        HandlerUtils.getMainHandler().post(() -> {
            try {
                H5RecordMapBean recordBean = new Gson().fromJson(bean.toString(), H5RecordMapBean.class);
                EventReporter.INSTANCE.reportPath(recordBean.usagePath, recordBean.map);
            }catch (Exception e){
            }
        });
    }

    @JavascriptInterface
    public void setH5ToNative(final Object bean) {
        try {
            H5StorageBean value = new Gson().fromJson(bean.toString(), H5StorageBean.class);
            // Stored only when both key and value are non-empty; the key gets the h5_ prefix, so
            // key theme is saved as h5_theme.
            if (value != null && !StringUtil.isEmpty(value.getKey()) && !StringUtil.isEmpty(value.getValue())){
                PrefsManager.Companion.getInstance().putString(H5_KEY_PREFIX + value.getKey(),value.getValue());
            }
        }catch (Exception e){
        }
    }

    @JavascriptInterface
    public String getH5FromNative(final Object key) {
        try {
            // A non-String key throws ClassCastException, which is caught, so the page gets an
            // empty string; an empty key also gives "".
            String cacheKey = (String) key;
            if (!StringUtil.isEmpty(cacheKey)){
                return PrefsManager.Companion.getInstance().getString(H5_KEY_PREFIX + cacheKey);
            }
        }catch (Exception e){
        }
        return "";
    }

    @JavascriptInterface
    public int getStatusBarHeight(final Object msg) {
        // Read through the shared device-info context, not mContext, so it works even after
        // releaseContext.
        return ScreenUtil.getStatusBarHeight(DeviceInfoHolder.getInstance().getContext());
    }

    public void onUpLoadImageSuccess(List<String> urls) {
        // Hands the uploaded image URLs to the page's getImageUrlList handler.
        dWebView.callHandler("getImageUrlList", new Object[]{urls});
    }

    @JavascriptInterface
    public boolean rightSupportImageView(Object msg) {
        return true;
    }

    @JavascriptInterface
    public void closeWebView(final Object msg) {
        HandlerUtils.getMainHandler().post(() -> {
            Activity activity = ActivityStack.getInstance().getTopActivity();
            // Finishes only if the top activity is exactly CTWebViewActivity, so other screens are
            // never closed by a page.
            if (activity != null && activity.getClass().getName().equals(CTWebViewActivity.class.getName())) {
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public String getNativeSignIn(Object data) {
        try {

            WebSignInfo signInfo = new Gson().fromJson(data.toString(), WebSignInfo.class);
            boolean isPass = false;
            // The request passes when its URL contains any whitelisted domain as a substring.
            for (String domain :
                    GlobalConfig.instance.getWhiteList()) {
                if (!TextUtils.isEmpty(signInfo.getUrl()) && signInfo.getUrl().contains(domain)) {
                    isPass = true;
                    break;
                }
            }
            // Signing also needs a non-empty JSON body that contains the URL.
            if (!TextUtils.isEmpty(signInfo.getJson()) && signInfo.getJson().contains(signInfo.getUrl()) && isPass) {
                String sign = EasterEgg.sign(signInfo.getJson());
                // The signature bytes are Base64-encoded without padding, then the last two
                // characters are cut: an encoded "abcdef" is returned as "abcd".
                String result = Base64.encodeToString(sign.getBytes(), Base64.NO_PADDING);
                return result.substring(0, result.length() - 2);
            }
        } catch (Exception e) {
        }
        // Any failed check or exception gives this fixed string instead of a signature.
        return "un authorized";
    }

    @JavascriptInterface
    public boolean isLogin(Object data) {
        // Login state and token come straight from the account module.
        return Account2.isLoggedIn();
    }

    @JavascriptInterface
    public String getToken(Object data) {
        return Account2.getToken();
    }
}
