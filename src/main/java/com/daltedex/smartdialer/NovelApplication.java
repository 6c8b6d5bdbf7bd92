/*
 * Application entry point that initialises each process differently. onCreate stores a static
 * application context, sorts the process into main, remote or other, and runs each subsystem only
 * where it is needed. The image loader, downloader, billing, database and most SDKs start only in
 * the main process, and logging and the context provider also run in the remote process.
 * Preferences, report URLs, diagnostics and the reading recorder are set in every process.
 * Receiver registration and service binding go to a background IO thread, and the crash and RxJava
 * error handlers are installed last. As a DeviceInfoProvider the class also supplies fixed
 * device-info values.
 */
package com.daltedex.smartdialer;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import com.cloud.basic.Cloud;
import com.cloud.noveltracer.NtuConfig;
import com.cloud.noveltracer.NtuTracer;
import com.cloud.noveltracer.ReadingRecorder;
import com.cloud.us.time.TimeHelper;
import com.daltedex.dialer.base.account.Account2;
import com.daltedex.dialer.base.baseutil.AppUtils;
import com.daltedex.dialer.base.baseutil.thread.BackgroundExecutor;
import com.daltedex.diagnose.upgrade.DiagnoseHost;
import com.daltedex.diagnose.upgrade.DiagnoseReporter;
import com.daltedex.imageloader.ImageLoader;
import com.daltedex.jlpurchase.billing.JLBillingDataHandler;
import com.daltedex.jlpurchase.callback.SubscriptionTracker;
import com.daltedex.library.adjust.AdjustGrowthHandler;
import com.daltedex.library.adjust.FacebookDeeplinkHandler;
import com.daltedex.library.analytics.EventReporter;
import com.daltedex.library.core2.DeviceInfoHolder;
import com.daltedex.library.core2.DeviceInfoProvider;
import com.daltedex.library.core2.TopActivityManager;
import com.daltedex.library.broadcast.BroadcastCenter;
import com.daltedex.library.core.EasterEgg;
import com.daltedex.library.utils.LanguageManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.PrefsManager;
import com.daltedex.library.utils.ToastUtils;
import com.daltedex.library.utils.hook.AttachHook;
import com.daltedex.library.utils.SystemBarHelperBuilder;
import com.daltedex.literature.officialpush.OfficialPushHandler;
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate;
import com.daltedex.literaturemodule.data.db.DBHandler;
import com.daltedex.literaturemodule.global.log.Logger;
import com.daltedex.literaturemodule.utils.reader.ReaderHelper;
import com.daltedex.literaturemodule.webview.DeepLinkHandler;
import com.daltedex.literaturemodule.webview.WebViewActionRouter;
import com.daltedex.smartdialer.logging.LogConfigurator;
import com.daltedex.smartdialer.process.ProcessState;
import com.daltedex.smartdialer.utils.ChannelUtil;
import com.daltedex.smartdialer.utils.ContextLocaleHelper;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.DownloadMgrInitialParams;
import com.dorvitec.business.base.WKBaseDproApplication;
import com.dorvitec.business.wwkk;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.OkHttpClient;

public class NovelApplication extends WKBaseDproApplication implements DeviceInfoProvider
{
    /**
     * Returns a constant written in the code rather than reading the installed package's version.
     */
    public static int getVersionCode() {
        return 193;
    }
    
    /**
     * Null until onCreate assigns it; any caller that runs earlier gets null.
     */
    public static Context getAppContext() {
        return appContext;
    }

    static {
        // 支持加载darwable
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    static Context appContext = null;
    static String tag = "TPApplication";

    /**
     * The provider reads appContext on every call instead of capturing it, so it returns whatever
     * onCreate stored.
     */
    private void initContextProvider() {
        AppUtils.setContextProvider(new AppUtils.ContextProvider() {
            @Override
            public Context getContext() {
                return appContext;
            }
        });
    }

    /**
     * Sets FileDownloader to open connections through an OkHttp client with 15-second connect and
     * read timeouts and Proxy.NO_PROXY, so system proxy settings are ignored for downloads. commit
     * applies the maker's settings.
     */
    private void initDownloader() {
        final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.connectTimeout(15_000, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.readTimeout(15_000, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.proxy(Proxy.NO_PROXY);

        final DownloadMgrInitialParams.InitCustomMaker initCustomMaker = FileDownloader.setupOnApplicationOnCreate(this);
        initCustomMaker.connectionCreator(new cn.dreamtobe.filedownloader.OkHttp3Connection.Creator(okHttpClientBuilder));
        initCustomMaker.commit();
    }

    private void initRxErrorHandler(){
        // Errors that RxJava cannot deliver to a subscriber land here and are only printed, rather
        // than being passed to the thread's uncaught exception handler.
        RxJavaPlugins.setErrorHandler(e -> e.printStackTrace());
    }

    /**
     * Installed at the very end of onCreate, so a crash earlier in startup goes straight to the
     * previous handler.
     */
    private void initUncaughtHandler() {
        // The previous default handler is captured before it is replaced, so every crash except
        // the one filtered case still reaches it.
        final Thread.UncaughtExceptionHandler runtimeExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // a TimeoutException on the FinalizerWatchdogDaemon thread is swallowed
                if (t.getName().equals("FinalizerWatchdogDaemon")) {
                    if (e instanceof TimeoutException) {
                        return;
                    }
                }
                runtimeExceptionHandler.uncaughtException(t, e);
            }
        });
    }

    @Override
    public void attachBaseContext(@NonNull Context base) {
        AttachHook.instance.attach(base);
        // AttachHook sees the raw base context first. super receives the locale-wrapped context
        // only when ContextLocaleHelper asks for it, and a null base is passed through unwrapped.
        super.attachBaseContext(base != null && ContextLocaleHelper.needsLocaleWrap(base) ? LanguageManager.INSTANCE.wrapContext(base) : base);
    }

    @Override
    public String getCode() {
        return ChannelUtil.getChannel(this);
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ContextLocaleHelper.needsLocaleWrap(this)) {
            LanguageManager.INSTANCE.wrapContext(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any other setup in onCreate, because the context provider, diagnostics
        // and getAppContext callers all read this field.
        appContext = this;

        Cloud.getInstance().setProvider(() -> NovelApplication.this);

        // Must run before the ProcessState.getInstance queries below, which decide every
        // process-specific branch.
        ProcessState.initialize(this);

        final boolean isMainProcess = ProcessState.getInstance().isMainProcess();
        final boolean isRemoteProcess = ProcessState.getInstance().isRemoteProcess();

        // Runs in every process, unlike most of the setup in this method.
        PrefsManager.Companion.init(this, "literature_sp", 32768);
        if (isMainProcess || isRemoteProcess) {
            initContextProvider();
        }

        // 默认小说的上报地址
        NtuConfig.setReportUrl("https://ap.novel.example/reader/crs_novel_log/v1");
        // crs search 上报地址
        NtuConfig.setSearchUrl("https://ap.novel.example/crs_data/search_log/v1");

        if (isMainProcess) {
            DeviceInfoHolder.getInstance().setProvider(this);
            TopActivityManager.getInstance().init(this);
            ToastUtils.enabled = false;
            OfficialPushHandler.INSTANCE.register();
            // the official push SDK starts once the cloud context above is set (its start needs it)
            wwkk.opaManager().init();
            ReaderHelper.start();
            EventReporter eventReporter = EventReporter.INSTANCE;
            // The report is sent only when the stored agreement flag is true, and the flag reads
            // false when unset.
            boolean ftTrack = PreferenceStore.INSTANCE.getBoolean("LAGREE_AGREEMENT", false);
            if(ftTrack) {
                eventReporter.reportValue("crazy_tdau","crazy_tdau","1");
            }
            if (!EasterEgg.init(this)) {
                eventReporter.reportValue("path_kernel", "key_fake_app", Account2.getToken());
            }
        }
        // Diagnostics start in every process. The label is "main" or "ctRemote" for those two
        // processes and the locale tag for any other.
        if (isMainProcess || isRemoteProcess){
            initDiagnose(isMainProcess ? "main" : "ctRemote");
        } else {
            initDiagnose(ContextLocaleHelper.getLocaleTag(appContext));
        }

        if (isMainProcess || isRemoteProcess) {
            //日志初始化
            Logger.INSTANCE.init();
            //设置状态栏为暗色
            new SystemBarHelperBuilder(this)
                    .setLightStatusBar(false);
        }

        if (isMainProcess) {
            registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        }

        if (isMainProcess) {
            ImageLoader.getInstance().init(this);
            com.liulishuo.filedownloader.util.FileDownloadLog.NEED_LOG = false;
            BroadcastCenter.getInstance().init(this);
            WebViewActionRouter.setCallback(new DeepLinkHandler());
            initDownloader();
            AdjustGrowthHandler.INSTANCE.init(this);
            FacebookDeeplinkHandler.INSTANCE.fetchDeeplink(this);

            JLBillingDataHandler.Companion.getInstance().init(this);
            SubscriptionTracker.INSTANCE.setBalanceProvider(BookCoinDelegate.INSTANCE::getBalance);
        }

        if (isMainProcess) {
            // Called only for its side effect of creating the DBHandler instance early in the main
            // process.
            DBHandler.Companion.getInstance();
        }

        // Set in every process. trackEvent copies the map into a HashMap<String, Object>, which
        // gives the values the Object type that Map<String, ?> lacks, before handing it to
        // EventReporter.reportPath.
        ReadingRecorder.INSTANCE.setConfig(new NtuTracer() {
            @Override
            public void trackEvent(@NonNull String s, @NonNull Map<String, ?> map) {
                HashMap<String, Object> eventMetadata = new HashMap<>();
                for (String key: map.keySet()) {
                    eventMetadata.put(key, map.get(key));
                }
                EventReporter.INSTANCE.reportPath(s, eventMetadata);
            }

            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public String getDeviceId() {
                return wwkk.instance.get().getDeviceId();
            }

            @Override
            public long getTimestamp() {
                return TimeHelper.getServerTime();
            }

            @Override
            public String getSessionId() {
                return Account2.getToken();
            }

            @Override
            public String getUserId() {
                return "61";
            }
        });
        ReadingRecorder.INSTANCE.setPaused(false);

        // Runs off the main thread, so receiver registration and service binding may finish after
        // onCreate returns. The process check sits inside the task, which does nothing outside the
        // main process. AndroidOHandler.init runs after bindAllServices and stores the context
        // that its own bindTService needs.
        BackgroundExecutor.execute(() -> {

            if (isMainProcess) {
                LogConfigurator.ensureInitialized(NovelApplication.this);
                ServiceStarter.bindAllServices(NovelApplication.this);
                AndroidOHandler.getInstance().init(NovelApplication.this);
            }
        }, null, tag, BackgroundExecutor.ThreadType.IO);

        // 负责监听接受未捕获的异常
        initUncaughtHandler();

        // 初始化RxJava里边的错误信息
        initRxErrorHandler();
    }

    /**
     * Reads appContext only when the host is queried for the log directory, so it relies on
     * onCreate having set that field. The host reports itself disabled and sends its records
     * through EventReporter.reportPath.
     */
    private static void initDiagnose(final String prefix) {
        DiagnoseReporter.init(new DiagnoseHost() {
            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public String getLogDirectory() {
                return appContext.getFilesDir().getAbsolutePath();
            }

            @Override
            public String getProcessName() {
                return prefix;
            }

            @Override
            public void record(String s, Map<String, Object> map) {
                EventReporter.INSTANCE.reportPath(s, map);
            }
        });
    }

    /**
     * This getter and the next two return fixed strings for DeviceInfoProvider, while getContext
     * below returns the application context.
     */
    @Override
    public String getTime() {
        return "2025-01-22 19:39:49";
    }

    @Override
    public String getName() {
        return "dev_joylit";
    }

    @Override
    public String getProcessPrefix() {
        return "com.hifiction.novel.android";
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

}
