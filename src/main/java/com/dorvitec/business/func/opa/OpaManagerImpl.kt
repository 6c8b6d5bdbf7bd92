/*
 * Bridges the app to the push SDK. It registers a push listener for one data type, a click
 * interceptor and an SDK log sink, then starts the SDK and binds the FCM token. One instance is
 * built and registered by createInstance, and init wires it up. Incoming pushes go first to an
 * optional external receiver, then to WKBaseOpaHandler for display. Clicks go first to an optional
 * listener, then to the built-in action lookup. Show and click outcomes are recorded with the SDK
 * only when push metadata exists, and are always sent to analytics.
 */
package com.dorvitec.business.func.opa

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.cloud.basic.log.SdkLog
import com.cloud.basic.log.LoggerFactory
import com.cloud.push.OpaConfig
import com.cloud.push.OpaHelper
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.fenreto.e.ActStatus
import com.fenreto.e.BindType
import com.fenreto.e.Channel
import com.fenreto.e.DataType
import com.fenreto.e.EdStatus
import com.fenreto.s.LogLevel
import com.fenreto.s.PushMeta
import com.dorvitec.business.wwkk
import com.dorvitec.business.analytics.events.AnalyticsEvents
import com.dorvitec.business.func.record.activate.ActivateHelper
import com.dorvitec.business.func.record.activate.Activator

/**
 * 推送数据上报
 */
class OpaManagerImpl private constructor() : OpaManager {
    private var preferences: OpaPreferences? = null
    private var infoProvider: OpaInfoProvider? = null
    private var enabled = false
    private var clickListener: OpaManager.NotificationClickListener? = null
    private var messageReceiver: OpaManager.OpaMessageReceiver? = null

    /**
     * When false, handleIntent ignores every intent.
     */
    private var intentEnabled = true

    private var configProvider: OpaManager.OpaConfigProvider? = null
    /**
     * The SDK config is applied before OpaManager.start(). The token listener is added before the
     * activation check. A token arriving later triggers a TIMELY bind plus OpaHelper.flushPending,
     * and an already-activated app binds at once. An activated app can therefore bind twice.
     */
    private fun initPushHandlers() {
        SdkLog.addListener(LoggerFactory.createLogger { level, tag, msg -> logOpa(level, tag, msg) })

        val channels=arrayOf(DataType.RECOMMEND_ANDROID_PUSH_SCHEMA_V1)

        OpaHelper.registerPushListener(channels, this::onNewEvent)
        OpaHelper.registerActInterceptor(this::resolveClickInfo)

        configProvider?.let {
            OpaConfig.updateConfig(it.getConfig())
        }
        com.cloud.push.OpaManager.start()

        Activator.getOrCreate(wwkk.app().applicationContext)
            .addListener(object : Activator.TokenCallback {
                override fun onToken(token: String) {
                    // 尝试第一时间绑定
                    bindFcm(BindType.TIMELY)
                    OpaHelper.flushPending()
                }
            })

        if (ActivateHelper.isActivated(wwkk.app())) {
            //如果激活了就及时传给服务器。
            bindFcm(BindType.TIMELY)
        }
    }


    /**
     * Returns an empty string before init creates the preferences, and also when nothing (or null)
     * is stored under the key.
     */
    override fun getUserId(): String {
        return preferences?.getString("WKBASE_OPA_USER_ID", "") ?: ""
    }

    /**
     * The SDK gets its pusher and recorder before initPushHandlers starts it.
     */
    override fun init() {
        preferences = OpaPreferences(wwkk.app())
        infoProvider = OpaInfoProvider()
        com.cloud.push.OpaManager.getInstance().setPusher(preferences)
        com.cloud.push.OpaManager.getInstance().setRecorder(infoProvider)

        initPushHandlers()
    }

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun handleIntent(intent: Intent) {
        if (!intentEnabled) return
        // runCatching turns an exception while reading the extra into null, and the intent is then
        // ignored.
        val tppf = intent.runCatching { getStringExtra("tppf") }.getOrNull()
        // The pushes in msgs are only shown when tppf is "c" and msgs is present.
        if ("c" == tppf) {
            val mssg = intent.runCatching { getStringExtra("msgs") }.getOrNull()
            if (mssg != null) {
                OpaHelper.dispatchPushJson(mssg)
            }
        }
    }

//处理点击

    override fun handleClick(pushMeta: PushMeta, schema: Any): ActStatus.Info? {
        val context = wwkk.app().applicationContext
        WKBaseOpaHandler.handleMessage(
            context,
            pushMeta,
            schema,
            WKBaseOpaHandler.HandleType.CLICK
        )

        // The click is passed to WKBaseOpaHandler first in every case. The method returns null
        // when the schema has no custom action, or when that action lacks a type or a non-empty
        // URL. Otherwise OpaAction maps the action type to its ActStatus.Info.
        val actionData = WKBaseOpaHandler.findCustomAction(schema) ?: return null
        // 缺少必要信息？
        if (!(actionData.hasActionType() && actionData.hasActionUrl() && !TextUtils.isEmpty(actionData.actionUrl))) {
            return null
        }

        // 原生跳转
        return OpaAction.fromActionType(actionData.actionType).actStatusInfo
    }

    override fun setNotificationClickListener(notificationClickListener: OpaManager.NotificationClickListener) {
        this.clickListener = notificationClickListener
    }

    /**
     * Analytics gets an event whether or not meta is present, and hasPushMeta tells which case it
     * was. For example, null meta and null info yield only status and hasPushMeta=false.
     */
    override fun reportEdStatus(status: EdStatus, info: EdStatus.Info?, meta: PushMeta?) {
        if (meta != null) {
            OpaHelper.recordShow(status, info, meta)
        }
        val props = hashMapOf<String, Any>()
        props["status"] = status.content
        info?.let {
            props["info"] = it.content
        }
        if (meta == null) {
            props["hasPushMeta"] = false
        } else {
            props["hasPushMeta"] = true
            props["BatchId"] = meta.batchId
            props["Custom"] = meta.custom
            props["DataType"] = meta.dataType
            props["PushChannel"] = meta.pushChannel
            props["PushId"] = meta.pushId
            props["PushSource"] = meta.pushSource
        }

        wwkk.analytics().track(AnalyticsEvents.getOpaPushShow(), props)
    }

    /**
     * Works like reportEdStatus, but for clicks, and sends the click analytics event.
     */
    override fun reportActStatus(status: ActStatus, info: ActStatus.Info?, meta: PushMeta?) {
        if (meta != null) {
            OpaHelper.recordClick(status, info, meta)
        }
        val props = hashMapOf<String, Any>()
        props["status"] = status.content
        info?.let {
            props["info"] = it.content
        }
        if (meta == null) {
            props["hasPushMeta"] = false
        } else {
            props["hasPushMeta"] = true
            props["BatchId"] = meta.batchId
            props["Custom"] = meta.custom
            props["DataType"] = meta.dataType
            props["PushChannel"] = meta.pushChannel
            props["PushId"] = meta.pushId
            props["PushSource"] = meta.pushSource
        }
        wwkk.analytics().track(AnalyticsEvents.getOpaPushClick(), props)
    }

    private fun bindFcm(type: BindType) {
        // An IllegalStateException here is only printed: without Firebase options (no google-services
        // config) FirebaseMessaging.getInstance() throws one, and no token is bound.
        try {
            // initializeApp runs on every bind, before the token is requested. The token arrives
            // asynchronously in onFcmToken, carrying the same bind type.
            com.google.firebase.FirebaseApp.initializeApp(wwkk.app())
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task -> onFcmToken(type, task) }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }


    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun setOpaMessageReceiver(opaMessageReceiver: OpaManager.OpaMessageReceiver) {
        this.messageReceiver = opaMessageReceiver
    }

    /**
     * 完成fcm的token绑定   传递
     */
    private fun onFcmToken(type: BindType, task: Task<*>) {
        // No bind when the task failed. A non-String result throws ClassCastException at the
        // cast.
        if (!task.isSuccessful) return
        OpaHelper.bindToken(Channel.FCM, task.result as String, null, type)
    }

    /**
     * 收到消息后进行处理
     */
    private fun onNewEvent(meta: PushMeta, schema: Any) {
        wwkk.log("OpaManagerImpl","onNewEvent: $schema")

        // 外部接口处理
        val handed = messageReceiver?.onMessage(meta, schema)
        // A receiver returning true consumes the push, and the built-in SHOW handling is skipped.
        // A false or null result, or no receiver at all, falls through.
        if (handed == true) {
            return
        }

        // 内部处理
        val context = wwkk.app().applicationContext
        WKBaseOpaHandler.handleMessage(
            context,
            meta,
            schema,
            WKBaseOpaHandler.HandleType.SHOW
        )
    }

    ///////////////////////////////////////////////////////////////////////////
    // 点击事件相关代码
    ///////////////////////////////////////////////////////////////////////////

    private fun resolveClickInfo(meta: PushMeta, schema: Any): ActStatus.Info? {
        // handleClick runs only when no listener is set or the listener returns null. Its result,
        // possibly null, goes back to the SDK interceptor.
        var info = clickListener?.onNotificationClick(meta, schema)

        // 默认实现
        if (info == null) {
            info = handleClick(meta, schema)
        }

        return info
    }


    //----companion----------------------------------------------------------------------

    companion object OpaManagerCompanion {
        @Volatile
        private var instance: OpaManagerImpl? = null

        /**
         * 输出 SDK 日志
         */
        private fun logOpa(level: LogLevel, tag: String, msg: String) {
            // Output goes to Logcat at verbose priority whatever the SDK level is. The level is
            // folded into the tag instead.
            if (wwkk.isLogEnabled()) {
                Log.v("Opa_$level", "${tag}__${msg}")
            }
        }

        fun createInstance() {
            // Double-checked locking on the companion with a @Volatile field builds at most one
            // OpaManagerImpl. Each call still registers that instance again.
            wwkk.AppSdkRegistry.register(instance ?: synchronized(this) {
                instance ?: OpaManagerImpl().also { instance = it }
            })
        }


    }

}
