/*
 * WebView on the JS bridge base with fixed settings, a page client that routes navigation, and a
 * DaltedexJsApi object registered for page scripts. Page events are forwarded to an optional
 * WebClientListener; link clicks go through handleUrl, which tries an app dispatcher, then the
 * listener, then loads the URL in this view. destroy detaches the context from the JS API before
 * the base teardown.
 */
package com.daltedex.literaturemodule.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daltedex.library.core.AppConstants;
import com.daltedex.library.dsbridge.DWebView;
import com.daltedex.library.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public class CommonWebView extends DWebView {

    /**
     * Created at the end of initSettings and registered with the bridge, so it is set once
     * construction finishes.
     */
    private DaltedexJsApi jsApi;

    /**
     * Host callbacks for page events; shouldOverrideUrlLoading returning true stops handleUrl from
     * loading the URL itself.
     */
    public interface WebClientListener {
        void onPageFinished();
        void onPageStarted(WebView view, String url, Bitmap favicon);
        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
        void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError);
        void onUpdateVisitedHistory(WebView view, String url, boolean visitedHistory);
        boolean shouldOverrideUrlLoading(WebView webView, String url);
    }

    @Override
    public void destroy() {
        // The JS API's context is dropped before the view itself is torn down.
        releaseJsApi();
        super.destroy();

    }

    public DaltedexJsApi getDaltedexJsApi() {
        return jsApi;
    }

    /**
     * May stay null; each forward in the page client and in handleUrl checks it first.
     */
    WebClientListener listener;

    public void setWebClientListener(WebClientListener listener) {
        this.listener = listener;
    }

    public void setWhiteBackground(){
        setBackgroundColor(Color.argb(255,255,255,255));
    }

    public CommonWebView(Context context) {
        super(context);
        initSettings(context);
    }

    public void loadPage(Map<String, String> headers, String url) {
        // Null or empty URLs are ignored, so nothing loads.
        if (url != null && !"".equalsIgnoreCase(url)) {
            loadUrl(url, headers);
        }
    }

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings(context);
    }

    private Map<String,String> getHeader(){
        Map<String,String> header = new HashMap<>();
        // Builds headers from the device's pixel ratio, viewport width and data-saving setting.
        header.put("DPR", String.valueOf(DeviceUtils.getDevicePixelRatio(getContext())));
        header.put("Viewport-Width", String.valueOf(DeviceUtils.getViewportWidth(getContext())));
        header.put("Save-Data", DeviceUtils.getSaveData(getContext()));

        return header;
    }

    void releaseJsApi() {
        if (jsApi != null) {
            jsApi.releaseContext();
        }
    }

    private void initSettings(Context context){
        CommonWebView view = this;
        setWhiteBackground();
        WebSettings settings = view.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        // 支持javascript
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        // 设置出现缩放工具 是否使用内置缩放机制
        settings.setBuiltInZoomControls(false);
        // 加载图片
        settings.setLoadsImagesAutomatically(true);
        //开启DOM storage
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        //设置字体大小
        settings.setTextZoom(100);
        // Wide viewport with overview mode lays a page out at its declared width and then scales
        // it to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Media may start without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        view.setHapticFeedbackEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);
        view.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (listener != null) {
                    listener.onUpdateVisitedHistory(view, url, isReload);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // interceptRequest yields null for every URL, so the default handling applies.
                WebResourceResponse webResourceResponse = interceptRequest(view, url);
                if (webResourceResponse == null) {
                    return super.shouldInterceptRequest(view, url);
                }
                return webResourceResponse;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Always reports the load as handled, so the WebView never follows a link by
                // itself; handleUrl decides and, in the last case, calls loadUrl.
                handleUrl(view, url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (listener != null) {
                    listener.onPageFinished();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the page URL in the JS API before the listener hears of it; jsApi is
                // non-null by then because it is made in the constructor.
                jsApi.setURL(url);
                if (listener != null) {
                    listener.onPageStarted(view, url, favicon);
                }
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The view hides itself before the listener is told; nothing here makes it visible
                // again.
                setVisibility(GONE);
                if (listener != null) {
                    listener.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Without a listener the SSL error cancels the load; with one, the listener must
                // proceed or cancel the handler.
                if (listener != null) {
                    listener.onReceivedSslError(webView, sslErrorHandler, sslError);
                } else {
                    sslErrorHandler.cancel();
                }
            }


            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });


        // Created after the client is set; the client's onPageStarted uses it.
        jsApi = new DaltedexJsApi(this);
        addJavascriptObject(jsApi, null);


    }
    public void handleUrl(final WebView view, final String url) {
        // The app dispatcher gets the URL first; if it handles it, nothing loads here.
        boolean handled = WebUrlParser.dispatchUrlQuietly(getContext(), url);
        if (handled) {
            return;
        }
        if (listener != null && listener.shouldOverrideUrlLoading(view, url)) {
            return;
        }

        AppConstants.WEBVIEW_ACTION action = WebViewActionRouter.parseAction(url);

        // Every action takes the default branch, so the URL is loaded in this view.
        switch (action) {

            default:
                loadUrl(url);
                break;
        }
    }

    /**
     * 拦截请求，返回null时交由系统处理
     */
    public WebResourceResponse interceptRequest(WebView view, String url) {
        WebResourceResponse response = null;

        return response;
    }
}
