/*
 * Hosts a web page in a fragment and sets up the status bar and header around it. initData reads
 * the URL, title, extra params and display flags from the launching intent, and a passed H5Bean
 * takes priority over query parameters in the URL; initViews then applies those flags to the
 * window and header and shows the fragment. Back presses are first offered to the fragment's page
 * history, and the activity acts as the page's event listener.
 */
package com.daltedex.literaturemodule.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daltedex.library.base.contract.MvpBinder;
import com.daltedex.library.base.contract.MvpContract;
import com.daltedex.library.bean.H5Bean;
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity;
import com.daltedex.library.mvp.presenter.ModelBoundPresenter;
import com.daltedex.library.utils.ScreenMatchUtils;
import com.daltedex.library.utils.StatusBarUtil;
import com.daltedex.library.utils.StringUtil;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.utils.FragmentUtils;

import java.util.HashMap;

/**
 * 内置WebView容器
 */
public class CTWebViewActivity extends BaseMvpFragmentActivity<MvpBinder> implements MvpContract,WebViewEventListener {

    public CTWebViewFragment webFragment;
    private View headerLayout;

    //web页面url
    private String webUrl;

    //web页面title
    private String webTitle;

    //返回Immersive标签参数
    private H5Bean h5Bean;

    /**
     * 0 lays the page out below the status bar, 1 draws it under a transparent status bar; boxed
     * so onDestroy can null it.
     */
    public Integer immersive = 0;

    private int showTitleArrow = 0;

    /**
     * "1" selects dark status bar icons and "0" light ones, applied only in immersive mode.
     */
    public String stateColor = "0";

    private void parseImmersive(H5Bean h5Bean){
        String parseTag = h5Bean.getmImmersive();
        // Only the exact strings "0" and "1" are accepted; null or any other value falls back to
        // 0.
        if ("0".equals(parseTag) || "1".equals(parseTag)){
            immersive = Integer.parseInt(parseTag);
        }else {
            immersive = 0;
        }
    }

    private void parseStateMode(String web_url){
        ArrayMap<String, String> map = WebUrlParser.parseQueryParams(web_url);
        // Applies only when both keys are present; any value other than "0", for example
        // mImmersive=true, counts as 1.
        if (map.containsKey("mStateColor") && map.containsKey("mImmersive")){
            if ("0".equals(map.get("mImmersive"))) {
                immersive = 0;
            }else {
                immersive = 1;
            }
            if ("0".equals(map.get("mStateColor"))) {
                stateColor = "0";
            }else {
                stateColor = "1";
            }
        }
    }

    private void setTitleArrowVisible(int arrowTag){
        View arrowLayout = findViewById(R.id.ll_title_arrow);
        if (arrowLayout != null){
            // A tag of 0 shows the arrow; any other value hides it.
            arrowLayout.setVisibility(arrowTag == 0 ? View.VISIBLE:View.GONE);
        }
    }

    private HashMap<String,String> params;

    @Override
    public Class<? extends MvpBinder> getPresenterClass() {
        return ModelBoundPresenter.class;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ct_webview;
    }

    @Override
    public void onProgress(int progress) {
        immersive = progress;
    }

    @Override
    protected void onPreInit() {
        StatusBarUtil.setLightMode(this);
    }

    @Override
    public void onRetry() {
        this.finish();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void initData(){
        headerLayout = findViewById(R.id.layoutHeader);
        // Must run before initViews, because setupImmersive uses headerLayout and the flags filled
        // in here.
        initJoinPoints();
    }



    @Override
    protected void initViews() {
        if (params == null){
            // Params stay null when the intent had no extras, so an empty map is handed to the
            // fragment instead.
            params = new HashMap<>();
        }
        setupImmersive(immersive);
        setStatusBarMode(immersive);
        setTitleArrowVisible(showTitleArrow);

        showWebFragment();
    }

    //h5如果没有immersive标注，按状态栏自适应的方式处理。
    private void setupImmersive(int immersive) {
        // Immersive mode makes the status bar and header transparent, lets the header fit the
        // system window and hides the spacer and title.
        if (immersive == 1){
            StatusBarUtil.setStatusBarColor(this, Color.TRANSPARENT, null);
            headerLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
            headerLayout.setFitsSystemWindows(true);
            findViewById(R.id.view_space).setVisibility(View.GONE);
            findViewById(R.id.txt_title).setVisibility(View.GONE);
        } else {
            // Otherwise the first child of the content view gets status-bar padding so the page
            // starts below the bar.
            View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
            ViewGroup rootView = (ViewGroup) contentView;
            View contentChild = rootView.getChildAt(0);
            ScreenMatchUtils.INSTANCE.addStatusBarPadding(this, contentChild);
        }
    }

    private void setStatusBarMode(int immersive){
        // Icon mode changes only in immersive mode; otherwise the light mode set in onPreInit
        // stays.
        if (immersive == 1){
            if ("1".equals(stateColor)){
                StatusBarUtil.setDarkMode(this);
            }else {
                StatusBarUtil.setLightMode(this);
            }
        }
    }

    private void showWebFragment() {
        // Reused if already created, so a second call puts the same fragment instance into the
        // container.
        if (webFragment == null) {
            webFragment =  CTWebViewFragment.Companion.newInstance(webTitle, webUrl, params, headerLayout, this);
        }
        FragmentUtils.INSTANCE.replaceFragment(getSupportFragmentManager(), R.id.webContainer, webFragment, "webview", true);
    }

    @Override
    public void onReload() {
        onBackPressed();
    }

    /**
     * Values are layered: intent extras first, then either the H5Bean fields or, without a bean,
     * the URL query. For example, extras with immersive_url false and a URL carrying
     * mImmersive=1&mStateColor=0 end with immersive 1 and stateColor "0".
     */
    public void initJoinPoints() {
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if (b != null) {
            webUrl = intent.getStringExtra("webview_url");
            webTitle = intent.getStringExtra("webview_title");
            params = (HashMap<String, String>) intent.getSerializableExtra("webview_params");
            h5Bean = intent.getParcelableExtra("h5_immersive");
            immersive = intent.getBooleanExtra("immersive_url", false) ? 1 : 0;
            stateColor = intent.getBooleanExtra("dark_mode", false) ? "1" : "0";
            // An immersive page hides the title arrow by default.
            showTitleArrow = immersive == 1 ? 1:0;
        }

        if (StringUtil.isBlank(webUrl)) {
            finish();
        }

        if (h5Bean != null){
            parseImmersive(h5Bean);
            // Taken from the bean as is, so any value other than "1" gives light icons.
            stateColor = h5Bean.getmStateColor();
            showTitleArrow = h5Bean.getShowTitleArrow();
        }else {
            parseStateMode(webUrl);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setTopSpaceWithCutout(View v) {
    }

    @Override
    public void onBackPressed() {
        // Closes the activity only when there is no fragment or its page cannot go back further.
        if (webFragment == null || !webFragment.goBackIfPossible()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the fields and destroys the fragment directly before the base teardown.
        params = null;
        immersive = null;
        stateColor = null;
        if (webFragment != null) {
            webFragment.onDestroy();
            webFragment = null;
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("CheckResult")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
