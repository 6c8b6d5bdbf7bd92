/*
 * Shows one web page in a WebView built in code, with a title bar, a progress bar and a retry
 * panel. initData reads the URL and title from the launching intent, wires the title buttons,
 * creates the WebView inside its container and installs both clients. initViews reads fields that
 * initData assigns, so it applies the settings and starts loading only after that setup. The
 * WebViewClient and WebChromeClient callbacks then update the shared views: progress bar, title
 * text, close button, and the swap between the web view and the reload layout. Links without an
 * http prefix go to WebUrlParser instead of being loaded.
 */
package com.daltedex.literaturemodule.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltedex.base.tplog.TLog;
import com.daltedex.library.base.contract.MvpBinder;
import com.daltedex.library.mvp.presenter.ModelBoundPresenter;
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity;
import com.daltedex.library.utils.NetworkUtils;
import com.daltedex.library.utils.Logger;
import com.daltedex.library.utils.StringUtil;
import com.daltedex.library.utils.ToastUtils;
import com.daltedex.literaturemodule.R;

/**
 * 作用：原生WebView
 */
public class NativeWebViewActivity extends BaseMvpFragmentActivity<MvpBinder> {
    private WebChromeClient chromeClient;
    private LinearLayout webContainer;
    private LinearLayout reloadLayout;
    private ImageView backButton;
    private ImageView closeButton;
    private TextView titleText;
    private View errorRetryView;
    private WebView webView;
    private ProgressBar progressBar;

    private String webUrl;
    private String webTitle = null;

    /**
     * Hides the page behind the reload panel; a later onPageStarted or a successful retry click
     * reverses both changes.
     */
    private void showErrorView() {
        if (reloadLayout != null) {
            reloadLayout.setVisibility(View.VISIBLE);
        }
        webView.setVisibility(View.GONE);
    }

    private void initWebSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        // JavaScript and DOM storage are enabled for H5 pages, while every form of file access set
        // below is turned off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(false);
        // Fixed at 100 so the system font-size setting does not rescale page text.
        webSettings.setTextZoom(100);
        // Together with overview mode, this honours the page's viewport tag and zooms out so wide
        // pages fit the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // H5视频播放支持
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    public Class<? extends MvpBinder> getPresenterClass() {
        return ModelBoundPresenter.class;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_native_web;
    }

    @Override
    protected void initViews() {
        // Uses titleText and webView, which are assigned in initData, so initData must have run
        // first; a missing intent title shows as an empty string until onReceivedTitle supplies
        // one.
        titleText.setText(webTitle == null ? "" : webTitle);
        initWebSettings();
        webView.loadUrl(webUrl);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initData() {
        // Runs first so that webUrl and webTitle are filled before initViews uses them.
        initJoinPoints();
        titleText = findViewById(R.id.txt_title);
        backButton = findViewById(R.id.iv_title_left);
        backButton.setVisibility(View.VISIBLE);
        // Back goes through onBackPressed, while the close button below ends the activity whatever
        // history the page has.
        backButton.setOnClickListener(v -> onBackPressed());
        closeButton = findViewById(R.id.iv_title_left2);
        // Stays hidden until onPageFinished finds history behind the current page.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(v -> finish());
        progressBar = findViewById(R.id.native_progress_bar);
        // Created in code and added to the container at MATCH_PARENT size instead of being
        // inflated from the layout.
        webView = new WebView(this);
        webContainer = findViewById(R.id.native_webContainer);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams = new ViewGroup.LayoutParams(layoutParams);
        webContainer.addView(webView, layoutParams);
        reloadLayout = findViewById(R.id.native_ll_reload);
        errorRetryView = findViewById(R.id.errorRetry);
        errorRetryView.setOnClickListener((v) -> {
            // Without a network only the toast is shown and the error panel stays; otherwise the
            // page is shown again, reloaded and the panel hidden.
            if (!NetworkUtils.INSTANCE.isNetworkAvailable()) {
                ToastUtils.show(R.string.joy_refresh_011);
                return;
            }
            webView.setVisibility(View.VISIBLE);
            webView.reload();
            reloadLayout.setVisibility(View.GONE);
        });
        chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Logger.debug("newProgress:" + newProgress);
                if (progressBar != null) {
                    // At 100 the bar is only filled, not hidden; hiding is left to onPageFinished
                    // and onReceivedError.
                    if (newProgress == 100) {
                        progressBar.setProgress(100);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, final String title) {
                // Empty titles are skipped so the title from the intent stays; non-empty ones are
                // posted to the UI thread.
                if (!StringUtil.isEmpty(title) && titleText != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            titleText.setText(title);
                        }
                    });
                }
                super.onReceivedTitle(view, title);
            }
        };
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                if (NativeWebViewActivity.this.webView != null) {
                    WebBackForwardList webForwardList = NativeWebViewActivity.this.webView.copyBackForwardList();
                    // Example: the first page has index 0, so close stays hidden; after following
                    // a link the index is 1 and close appears; going back to index 0 hides it
                    // again.
                    int currentIndex = webForwardList.getCurrentIndex();
                    //当放回到首次页面时,隐藏关闭按钮，当跳转至新页面就显示关闭按钮
                    if (closeButton != null) {
                        if (currentIndex > 0) {
                            closeButton.setVisibility(View.VISIBLE);
                        } else {
                            closeButton.setVisibility(View.GONE);
                        }
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(100);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            //链接开始加载的时候调用
            @Override
            public void onPageStarted(WebView view, String s, Bitmap bitmap) {
                // Each new load shows the bar again and clears any earlier error state, so a retry
                // or new link restores the page view.
                if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (reloadLayout != null) {
                    reloadLayout.setVisibility(View.GONE);
                }
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Fills and hides the bar before swapping in the error panel.
                if (progressBar != null) {
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.GONE);
                }
                showErrorView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                TLog.info("web_commercial", "url : " + url);
                if (!url.startsWith("http")) {
                    WebUrlParser.dispatchUrlQuietly(NativeWebViewActivity.this, url);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });
    }

    /**
     * Reads the URL and title from the extras webview_url and webview_title. With no extras, or a
     * blank URL, the activity is finished; finish() does not return from initData, so the rest of
     * the setup still runs.
     */
    public void initJoinPoints() {
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            webUrl = intent.getStringExtra("webview_url");
            webTitle = intent.getStringExtra("webview_title");
        }
        if (StringUtil.isBlank(webUrl)) {
            finish();
        }
    }
}
