/*
 * Builds the splash screen view, which holds a native ad and a skip countdown, through one shared
 * instance from getInstance. A caller sets the placement, calls attachTo so the activity lifecycle
 * drives it, then calls showAd and places the returned view. showAd resets the state, inflates the
 * layout and fetches the ad. ON_CREATE fetches the countdown length in the background and stores
 * it for the ad callback to read. ON_RESUME schedules a once-a-second Timer task and ON_PAUSE
 * cancels it. The finish listener fires on countdown end, on a skip tap, or on a later ON_START
 * once the ad has loaded.
 */
package com.dorvitec.business.func.material.enterskip

import android.os.AsyncTask
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.gardavio.android.armada.api.NativeAdData
import com.gardavio.android.armada.sdk.SpaceConfigStore
import com.dorvitec.business.func.fluyt.getAdFactory
import com.dorvitec.business.R
import com.dorvitec.business.analytics.events.AnalyticsEvents
import com.dorvitec.business.func.fluyt.BootCallbacks
import com.dorvitec.business.func.fluyt.WKBaseMaterialViewCompat
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import org.json.JSONArray
import org.json.JSONException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

/**
 * 启动页倒计时材料管理器
 *
 * 这是一个单例类，负责管理启动页广告（Splash Ad）的显示、倒计时跳过功能。
 * 同时通过 LifecycleObserver 监听 Activity 生命周期，在生命周期变化时自动管理广告加载和倒计时。
 *
 * 核心功能：
 * 1. 倒计时跳过：显示广告时同时显示倒计时，超时后自动跳过
 * 2. 广告加载：加载启动屏原生广告
 * 3. 生命周期管理：根据 Activity 生命周期自动控制广告显示和倒计时
 *
 */
class SplashCounterMaterial private constructor() : LifecycleObserver {


    /**
     * 生命周期：Activity 创建时
     * 在 Activity 的 onCreate 阶段调用，用于获取服务器配置的倒计时时长。
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onActivityCreate(){
        // The fetched value only lands in SettingsStore. An ad that loads before it is stored
        // reads the earlier stored value, or 3 when nothing is stored yet.
        fetchCountdownConfig()
    }

    /**
     * 生命周期：Activity 销毁时
     * 清理所有引用和监听器：
     * - 从父容器移除广告视图
     * - 释放广告资源
     * - 取消倒计时任务
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroy() {
        // 清理广告视图
        rootView?.let { view ->
            (view.parent as ViewGroup).removeView(view)  // 从父容器移除
            // With rootView null, a late onMaterial callback returns early instead of filling
            // views of a closed screen.
            rootView = null
        }
        // A tick already posted to the main thread then finds no listener and notifies nothing.
        onFinishListener = null

        // 清理广告资源
        wwkk.getAdFactory().finish(placementId)

        // 移除生命周期监听
        lifecycle?.removeObserver(INSTANCE!!)
        // After this the instance gets no lifecycle events until attachTo is called again.
        lifecycle = null

        // 取消倒计时任务
        cancelCountdownTask()
    }

    /**
     * 生命周期：Activity 暂停时
     * 取消倒计时任务。
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onActivityPause() {
        // countdownSeconds is kept, so the next resume continues from the remaining seconds
        // instead of restarting.
        cancelCountdownTask()
    }


    /**
     * 生命周期：Activity 恢复时
     * 重新启动倒计时。
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onActivityResume() {
        // shouldResume always returns true, so every ON_RESUME schedules ticks, and the first tick
        // runs one second later.
        if(shouldResume()){
            startCountdown()

        }
    }

    /**
     * 生命周期：Activity 启动时
     * 如果广告已加载且此前已经经历过一次 ON_START，则取消倒计时并直接通知完成。
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onActivitySTART(){
        // The first ON_START after showAd only sets started. A later ON_START with an ad rendered,
        // such as returning to the app while the ad shows, finishes at once.
        if (adLoaded && started) {
            cancelCountdownTask()
            notifyFinish()
        }
        started = true
    }


    /**
     * 广告是否已加载并渲染到容器中
     */
    private var adLoaded: Boolean = false

    /**
     * 是否已经经历过 ON_START
     */
    private var started:Boolean = false

    /** 启动页放置位置ID（用于广告请求和统计） */
    private var placementId: Int = 0

    /** 由外部设置的跳过按钮可见标记 */
    private var skipVisible = false

    /**
     * 取消倒计时任务
     *
     * @param material 启动页材料管理器实例
     */
    private fun cancelCountdown(material:SplashCounterMaterial) {
        // Called from CountdownTask.tick, which reaches the countdown through the passed instance.
        material.cancelCountdownTask()
    }

    /**
     * 取消倒计时定时任务
     */
    private fun cancelCountdownTask() {
        // A cancelled TimerTask cannot be scheduled again, so the reference is cleared and
        // startCountdown builds a new task next time.
        countdownTask?.let {
            it.cancel()
            countdownTask = null
        }
    }

    /** 倒计时定时器 */
    private val timer = Timer()

    /** 倒计时任务，负责更新倒计时显示和判断是否结束 */
    private var countdownTask: TimerTask? = null

    /** 倒计时结束或点击跳过后的监听器，通知调用方启动页已完成 */
    private var onFinishListener: OnFinishListener? = null

    /** 启动页根视图（包含广告和跳过按钮的容器） */
    private var rootView: View? = null

    /** Activity 生命周期对象，用于监听生命周期变化 */
    private var lifecycle: Lifecycle? = null

    /** 自动消失容器，广告加载完成后显示 */
    private var autoVanishContainer: View? = null



    /** 广告容器 */
    private var adContainer: WKBaseMaterialViewCompat? = null

    /** 倒计时显示文本 */
    private var countdownView: TextView? = null

    /**
     * 当前倒计时秒数
     * 从 INITIAL_COUNTDOWN_SECONDS 开始，逐秒递减
     */
    @Volatile
    private var countdownSeconds = INITIAL_COUNTDOWN_SECONDS


    /**
     * 获取跳过按钮可见标记
     * @return true 表示跳过按钮可见，false 表示不可见
     */
    val isSkipVisible: Boolean get() = skipVisible

    /**
     * 获取广告加载状态
     * @return true 表示广告已加载，false 表示未加载
     */
    val isAdLoaded: Boolean get() = adLoaded

    /**
     * 设置完成监听器
     *
     * @param listener 倒计时结束或用户点击跳过时的回调
     */
    /** The countdown screen's ad has loaded. */
    fun isLoaded(): Boolean = adLoaded

    /** Stops the countdown; the finish listener is not told. */
    fun dismiss() {
        cancelCountdownTask()
    }

    fun setOnFinishListener(listener: OnFinishListener?) {
        this.onFinishListener = listener
    }

    /**
     * 设置跳过按钮可见标记
     *
     * @param input true 表示显示跳过按钮，false 表示隐藏
     */
    fun setSkipVisible(input: Boolean) {
        this.skipVisible = input
    }

    /**
     * 将 SplashCounterMaterial 绑定到 Activity
     *
     * 设置监听器并为 Activity 生命周期添加观察者。
     *
     * @param activity Activity 实例
     * @param listener 倒计时结束回调监听器
     */
    fun attachTo(activity: AppCompatActivity, listener: OnFinishListener) {
        // INSTANCE is set here because the private constructor is reached only through
        // getInstance, which stores the new object before returning it.
        INSTANCE!!.setOnFinishListener(listener)
        lifecycle = activity.lifecycle
        // An observer added after the activity has passed CREATED still receives the events it
        // missed, so ON_CREATE still starts the config fetch.
        lifecycle!!.addObserver(INSTANCE!!)  // 添加生命周期观察者
    }


    /**
     * 从服务器获取倒计时时长配置
     *
     * 异步启动任务，从广告配置中获取 splash_countdown 参数并保存。
     * 如果获取失败，使用默认值 DEFAULT_COUNTDOWN_SECONDS。
     */
    private fun fetchCountdownConfig() {
        // A new AsyncTask is built for each call because one AsyncTask instance can run only once.
        FetchCountdownTask(placementId).executeOnExecutor(EXECUTOR)
    }

    /**
     * 设置启动页放置位置ID
     *
     * @param placementId 放置位置ID
     */
    fun setPlacementId(placementId: Int) {
        // showAd, the config fetch, preloadIfNeeded and onActivityDestroy each read the current
        // value, so a change affects only calls made after it.
        this.placementId = placementId
    }

    /**
     * 当前放置位置没有可用广告时，预加载广告
     */
    fun preloadIfNeeded() {
        // Requests material only when isReady reports none for this placement.
        if (!wwkk.getAdFactory().isReady(placementId)) {
            wwkk.getAdFactory().requestMaterial(placementId)
        }
    }

    /**
     * 启动倒计时任务
     *
     * 每秒执行一次，更新UI并检查是否结束。
     */
    private fun startCountdown() {
        // Uses the task made by resetCountdown, or makes a new one after cancelCountdownTask
        // cleared it.
        if (countdownTask == null) {
            countdownTask = CountdownTask()
        }
        // 延迟1秒后每秒执行一次
        timer.schedule(countdownTask, 1000L, 1000L)
    }


    /**
     * 重置倒计时状态
     *
     * 在每次显示广告前调用，清除之前的状态。
     * 包括：重置计时、创建新任务、重置加载状态。
     */
    private fun resetCountdown() {
        // Each showing starts from 3 seconds with adLoaded and started false. Clearing started
        // makes the next ON_START count as the first one.
        countdownSeconds = INITIAL_COUNTDOWN_SECONDS
        countdownTask = CountdownTask()  // 创建新的倒计时任务
        adLoaded = false
        started = false
    }

    /**
     * 初始化并显示广告视图
     *
     * 核心流程：
     * 1. 初始化倒计时数据
     * 2. 加载自定义广告视图布局
     * 3. 初始化各UI组件
     * 4. 设置跳过按钮点击监听
     * 5. 检查网络和初始化状态，决定是否加载广告
     * 6. 加载启动屏广告（原生广告）
     * 7. 在广告加载完成后更新倒计时和显示广告
     */
    private fun inflateView() {
        // Set again here so the first text shows the starting value before the stored config
        // replaces it in onMaterial.
        countdownSeconds = INITIAL_COUNTDOWN_SECONDS

        // 从XML布局加载启动页UI
        rootView = LayoutInflater.from(wwkk.app()).inflate(R.layout.item_enterskip, null)

        // 获取倒计时文本视图
        countdownView =  rootView!!.findViewById(R.id.tv_launch_timer)

        // 设置初始倒计时文本（如 " 3"）
        countdownView!!.text =  String.format(Locale.getDefault(), "%2d", countdownSeconds)

        // 根据配置显示/隐藏倒计时
        countdownView!!.visibility  = if (shouldShowCountdown()) View.VISIBLE else View.GONE

        // 获取广告容器视图
        adContainer = rootView!!.findViewById(R.id.av_launch_ad_container)

        // 获取自动消失容器
        autoVanishContainer = rootView!!.findViewById(R.id.tv_aut_vanish_container)

        // 设置广告容器的最小高度
        val adContainerView = rootView!!.findViewById<View>(R.id.rl_ad_container)
        // Integer math sets a minimum height of width × 480 / 360; a 1080-pixel-wide screen gives
        // 1440 pixels.
        adContainerView.minimumHeight  = wwkk.app().resources.displayMetrics.widthPixels * 480 / 360

        // 设置跳过按钮点击监听
        val skipView: View? = rootView!!.findViewById(R.id.btn_launch_skip)!!
        // A tap reports finish to the listener first and then logs the click event.
        skipView!!.setOnClickListener  {
            // 通知启动页完成
            notifyFinish()
            // 记录跳过事件统计
            wwkk.tracker().trackEvent(AnalyticsEvents.getEnterSkipClick())
        }

        // 生成唯一标识符，用于跟踪广告展示
        val uniqueKey =
            Utils.md5(wwkk.instanceId() + "EnterSkipMaterial_initView" + System.currentTimeMillis())

        // 记录广告请求统计
        val placementId = placementId
        // Every showAd counts as a request, even when canShowAd then rules out loading.
        wwkk.tracker().trackRequest(placementId )

        //广告能展示才需要去走加载
        if(canShowAd()){
            // uniqueKey hashes the instance id, fixed text and the current milliseconds. It ties
            // together the load, fill, show and close events of this one showing.
            wwkk.tracker().trackLoad(placementId ,uniqueKey )

            /**
             * 启动屏原生广告的加载回调
             */
            val materialCallback = (object : BootCallbacks.MaterialCallback {
                // Replaces countdownSeconds with the stored config, or 3 when nothing is stored,
                // so the shown count jumps to that value once the ad arrives.
                override fun onMaterial(material: NativeAdData) {
                    if (rootView == null) {
                        return //启动页已经关闭
                    }
                    // 读取已保存的倒计时秒数
                    countdownSeconds = SettingsStore.getInstance().getInt(getCountdownKey(), getDefaultCountdown())

                    // 显示自动消失容器
                    autoVanishContainer!!.visibility = View.VISIBLE

                    // 更新倒计时显示
                    countdownView!!.text = String.format(
                        Locale.getDefault(),
                        "%2d",
                        countdownSeconds
                    )

                    // 创建广告回调
                    val loadCallback=   EnterSkipShowCallback(placementId, uniqueKey)
                    // EnterSkipShowCallback goes on the load callback list and reports a show;
                    // EnterSkipCloseCallback goes on the show callback list and reports a close.
                    val closeCallback = EnterSkipCloseCallback(placementId, uniqueKey)

                    // 为广告素材设置回调
                    material.addLoadCallback(loadCallback)
                    material.addShowCallback(closeCallback)

                    //去渲染
                    adContainer!!.renderMaterial(EnterSkipNativeAdView() , material)

                    // 记录广告渲染统计
                    wwkk.tracker().trackFill(
                        placementId,
                        uniqueKey
                    )

                    // 标记广告已加载
                    adLoaded = true
                }

                // A failed load leaves adLoaded false and the container without an ad. The
                // countdown is independent of the ad and still finishes the screen.
                override fun onFailed() {

                }
            })

            //去加载原生广告
            wwkk.getAdFactory().fetchMaterial(placementId , materialCallback)
        }
    }


    /**
     * 展示广告和倒计时View
     *
     * 公开方法，供外部调用来显示启动页。
     * 调用流程：
     * 1. 重置倒计时状态
     * 2. 创建并显示UI视图
     * 3. 返回根视图供外部展示
     *
     * @return 启动页根视图
     */
    fun showAd(): View? {
        // Every call inflates a new view and rootView then points to it, so the caller must place
        // the view returned by this call.
        resetCountdown()  // 重置状态
        inflateView()     // 创建UI
        return rootView
    }


    /**
     * 检查是否可以加载广告
     *
     * 判断条件：网络可用，且初始化状态存在并且不是 NONE。
     *
     * @return true 表示可以加载广告，false 表示条件不满足
     */
    private fun canShowAd(): Boolean {
        // 检查各项条件
        val networkAvailable = Utils.isNetworkAvailable(wwkk.app().applicationContext)
        // A null init status counts as not ready, because null == true is false.
        val categoriesReady = wwkk.initStatus()?.let { it != wwkk.WKBaseInitStatus.NONE } == true

        // 网络可用且已初始化
        return categoriesReady && networkAvailable
    }

    /**
     * 判断 Activity 恢复时是否重新启动倒计时
     *
     * 当前总是返回true。
     */
    private fun shouldResume() = true

    /**
     * 判断是否显示倒计时
     *
     * @return true 表示显示倒计时，false 表示隐藏
     */
    private fun shouldShowCountdown() = true

    /**
     * 通知启动页完成
     *
     * 调用 OnFinishListener 的 onFinish() 方法。
     */
    private fun notifyFinish() {
        // Does nothing when no listener was set or after onActivityDestroy cleared it.
        if (onFinishListener != null) {
            onFinishListener!!.onFinish()
        }
    }

    /**
     * 倒计时定时任务
     *
     * 每秒执行一次，更新倒计时显示并检查是否结束。
     */
    inner class CountdownTask   : TimerTask() {
        override fun run() {
            // run executes on the Timer thread, so the update is posted to the view's thread.
            // While countdownView is null nothing is posted, and that second is not counted.
            countdownView?.post  {
                tick(this@SplashCounterMaterial)
            }
        }

        /**
         * 执行倒计时更新
         *
         * @param material 启动页材料管理器
         */
        private fun tick(material: SplashCounterMaterial) {
            // Starting at 3, ticks at 1 s, 2 s and 3 s show 2, 1 and 0. The third tick sees 0,
            // notifies finish and cancels the task. A stored value of 0 or less finishes on the
            // first tick.
            wwkk.logWithTag("Test","${getCurrentCountdown(material)} mCurrentTime")
            // 更新倒计时显示
            if ( getCurrentCountdown(material)> 0) {

                val countdownView = getCountdownView(material)
                if (countdownView != null) {
                    // 先递减，再显示当前秒数
                    setCurrentCountdown(material,getCurrentCountdown(material) - 1)
                    countdownView.text =
                        String.format(
                            Locale.getDefault(),
                            "%2d",
                            getCurrentCountdown(material)
                        )
                }
            }
            // 倒计时结束
            if ( getCurrentCountdown(material) <= 0 ) {
                // 通知启动页完成
                dispatchFinish(material)
                // 取消倒计时任务
                cancelCountdown(material)
            }
        }
    }

    /**
     * 从 SplashCounterMaterial 获取当前倒计时秒数
     *
     * @param material 目标实例
     * @return 当前倒计时秒数
     */
    private fun getCurrentCountdown(material: SplashCounterMaterial):Int {
        return material.countdownSeconds
    }

    /**
     * 设置 SplashCounterMaterial 的当前倒计时秒数
     *
     * @param material 目标实例
     * @param countdown 新的倒计时值
     */
    private fun setCurrentCountdown(material: SplashCounterMaterial,countdown:Int) {
        material.countdownSeconds = countdown
    }

    /**
     * 获取默认倒计时秒数
     *
     * @return 默认秒数（3秒）
     */
    private fun getDefaultCountdown(): Int {
        // FetchCountdownTask also returns this on each of its fallback paths.
        return DEFAULT_COUNTDOWN_SECONDS
    }

    /**
     * 从 SplashCounterMaterial 获取倒计时显示视图
     *
     * @param material 目标实例
     * @return 倒计时TextView，可能为null
     */
    private fun getCountdownView(material: SplashCounterMaterial): TextView? {
        return material.countdownView
    }

    /**
     * 获取倒计时配置的键名
     *
     * @return 倒计时配置的设置键名
     */
    private fun getCountdownKey(): String {
        return COUNTDOWN_KEY
    }

    /**
     * 通知 SplashCounterMaterial 完成回调
     *
     * @param material 目标实例
     */
    private fun dispatchFinish(material: SplashCounterMaterial) {
        material.notifyFinish()
    }

    /**
     * 从 SplashCounterMaterial 获取放置位置ID
     *
     * @param material 目标实例
     * @return 广告放置位置ID
     */
    private fun getPlacementId(material: SplashCounterMaterial):Int {
        return material.placementId
    }

    /**
     * 倒计时配置获取任务
     *
     * 异步从广告配置中获取启动页倒计时配置（JSON格式）。
     *
     * @param placementId 放置位置ID，仅用于判断是否有效
     */
    private  inner class FetchCountdownTask(private val placementId: Int) :
        AsyncTask<Any, Any, Int>() {

        /**
         * 后台执行：从广告配置获取倒计时配置
         *
         * 流程：
         * 1. 检查 placementId 和配置来源是否有效
         * 2. 获取当前放置位置的配置
         * 3. 解析其中的 JSON 数据
         * 4. 提取 splash_countdown 配置项
         * 5. 转换为整数并返回
         * 6. 如果任何步骤失败，返回默认值
         *
         * @param objects 任务参数（未使用）
         * @return 倒计时秒数
         */
        override fun doInBackground(vararg objects: Any?): Int {
            // The constructor's placementId only gates the fetch; the lookup below reads the
            // instance's current placementId.
            if (placementId <= 0) {
                return getDefaultCountdown()
            }

            // 获取广告配置（格式为JSON数组）
            val data : String? = SpaceConfigStore.get(wwkk.app()).getConfig(getPlacementId(this@SplashCounterMaterial))
            // A missing or empty config string falls back to 3.
            if (data == null || TextUtils.isEmpty(data)) {
                return getDefaultCountdown()
            }

            try {
                // 解析 JSON 数据
                val json = JSONArray(data)
                // Only the first object of the array is read. For example
                // [{"splash_countdown":"5"}] gives 5, while a missing key, a non-numeric value or
                // malformed JSON gives 3.
                if (json.length() > 0) {
                    // 获取数组第一个对象
                    val obj = json.getJSONObject(0)
                    // 提取 splash_countdown 字段
                    val countdown = obj.optString("splash_countdown")
                    if (!TextUtils.isEmpty(countdown)) {
                        try {
                            // 转换为整数
                            return countdown.toInt()
                        } catch (ignored: NumberFormatException) { /* 转换失败，继续使用默认值 */
                            ignored.printStackTrace()
                        }

                    }
                }
            } catch (ignored: JSONException) { /* JSON解析失败，继续使用默认值 */
                ignored.printStackTrace()
            }
            return getDefaultCountdown()
        }

        /**
         * 任务完成后的处理
         *
         * 将获取到的倒计时秒数保存到配置存储中。
         *
         * @param currentCountdownSeconds 倒计时结果
         */
        override fun onPostExecute(currentCountdownSeconds: Int?) {
            // Runs on the main thread. doInBackground returns a number on every path, so the
            // stored value is always an Int.
            SettingsStore.getInstance().setInt(getCountdownKey(), currentCountdownSeconds!!)
            wwkk.log("onPostExecute $currentCountdownSeconds")
        }
    }

    companion object {
        /** 默认倒计时长度：3秒 */
        private const val DEFAULT_COUNTDOWN_SECONDS = 3
        /** 倒计时配置存储的键名 */
        private  const val COUNTDOWN_KEY = "wkbase_splash_key_countdown"
        /** 后台线程执行器，用于异步获取配置 */
        private val EXECUTOR = Executors.newSingleThreadExecutor()

        /** 初始倒计时秒数：3秒 */
        private const val INITIAL_COUNTDOWN_SECONDS = 3

        /*Single Instance*/
        val instance: SplashCounterMaterial
            /**
             * Java callers see this getter under another name, because otherwise it would share
             * the JVM name getInstance with the function below.
             */
            @JvmName("instanceValue") get() = getInstance()

        @Volatile  private var INSTANCE: SplashCounterMaterial? = null

        /**
         * 获取 SplashCounterMaterial 单例实例
         *
         * 双重检查锁定(Double Check Locking)保证线程安全和高效率
         *
         * @return 全局唯一的 SplashCounterMaterial 实例
         */
        fun getInstance(): SplashCounterMaterial {
            // The first read skips locking once the instance exists. The second read inside the
            // lock stops two threads from each creating an instance.
            var instance = INSTANCE
            if (instance != null) {
                return instance
            }
            synchronized(this) {
                instance = INSTANCE
                if (instance != null) {
                    return instance!!
                } else {
                    val input = SplashCounterMaterial()
                    INSTANCE = input
                    return input
                }
            }

        }

    }

}
