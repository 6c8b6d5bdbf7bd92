/*
 * Drives device activation through the cloud activation SDK and persists the resulting auth token.
 * One process-wide instance, made by getOrCreate, migrates an old token after an app upgrade,
 * starts a worker thread and registers sdkCallback with ActivateClient. activate posts
 * startActivate to the worker, which records "new" or "upgrade" and calls the SDK. The SDK answers
 * through onTokenAvailable into onActivateFinished, which stores a new token, notifies
 * TokenCallback listeners and hands a result code to any pending activateWithCallback caller. The
 * activating flag refuses overlapping requests and is cleared by a delayed runnable after each
 * result.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.text.TextUtils
import com.cloud.sdk.activate.ActivateClient
import com.cloud.sdk.activate.ActivateListener
import com.cloud.sdk.activate.ActivateResult
import com.dorvitec.business.analytics.events.AnalyticsEvents
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class Activator private constructor(context: Context) {

    private var tokenProvider: ActivateInfoProvider? = null
    /**
     * Passed to ActivateClient.init in initTokenProvider; every SDK result enters through it.
     */
    private val sdkCallback = ActivateListener { result -> onTokenAvailable(this@Activator, result) }
    /**
     * Posted REQUEST_INTERVAL (3000 ms) after each result; it clears activating, so new requests
     * are refused until it runs.
     */
    private val timeoutRunnable = Runnable { onActivateTimeout(this@Activator) }
    /**
     * Guarded by synchronizing on the list itself, not on the Activator monitor.
     */
    private val listeners = ArrayList<TokenCallback>()
    private var handler: Handler? = null
    /**
     * Held until the result is delivered, then cleared, so a pending request reaches its caller.
     */
    private var callback: ((Int) -> Unit)? = null

    private val appContext: Context = context.applicationContext

    @Volatile
    private var activating = false

    fun isActivating(): Boolean {
        return activating
    }

    fun setActivating(value: Boolean) {
        activating = value
    }

    private var delegate: ActivateDelegate? = null

    fun addListener(listener: TokenCallback?) {
        synchronized(listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    fun removeListener(listener: TokenCallback?){
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    private var startTime = 0L

    /**
     * When the app version changed since the last activation, the previous token is kept as
     * ACTIVATE_OLD_TOKEN, taken from the account cookie's auth_token or else from the stored
     * ACTIVATE_TOKEN. ACTIVATE_TOKEN is then cleared. That makes isActivated report false and
     * makes checkUpgrade choose code 1.
     */
    init {
        //版本更新的逻辑
        if(ActivateHelper.isVersionChanged(appContext)){
            //旧的auth_token读sdk的，否则读settingStore
            val authToken = parseToken(wwkk.accountInfo().getCookie())
            if(!TextUtils.isEmpty(authToken)){
                SettingsStore.reloadPrefs(appContext).setString(SettingId.ACTIVATE_OLD_TOKEN, authToken)
            }else{
                val tmpacToken = SettingsStore.reloadPrefs(appContext).getString(SettingId.ACTIVATE_TOKEN)
                if(!TextUtils.isEmpty(tmpacToken)){
                    SettingsStore.getInstance().setString(SettingId.ACTIVATE_OLD_TOKEN, tmpacToken)
                }
            }

            //内置的auth_token为null
            SettingsStore.getInstance().setString(SettingId.ACTIVATE_TOKEN, null)
        }
        // Creates the worker thread that activate posts to and registers sdkCallback with the SDK;
        // both happen once, when the single instance is built.
        startWorker(appContext)
    }

    @Synchronized
    fun activateWithCallback(callback: (Int) -> Unit) {
        // Code 3 tells the caller a request is already running; this callback is not kept and gets
        // no later result.
        if (activating) {
            callback(3)
            return
        }

        //清空旧的auth_token
        SettingsStore.reloadPrefs(appContext).setString(SettingId.ACTIVATE_OLD_TOKEN, "")
        ActivateClient.getInstance().setToken("")
        this.callback = callback
        activate()
    }

    private fun notifyListeners(token: String) {
        // Listeners are copied under the lock and called outside it, so a callback may add or
        // remove listeners without a ConcurrentModificationException.
        val tokenCallbacks = synchronized(listeners) {
            if (listeners.size > 0) listeners.toTypedArray() else null
        }

        if (tokenCallbacks != null) {
            for (callback in tokenCallbacks) {
                callback.onToken(token)
            }
        }
    }

    private fun finishActivate(success: Boolean, msg: String? = null) {
        // With no pending activateWithCallback caller this does nothing, so plain activate() calls
        // get no result code.
        val cb: ((Int) -> Unit) = callback ?: return
        callback = null

        if (!success) {
            //激活失败的时候，把auth_token置为旧值
            val tmpacToken = SettingsStore.getInstance().getString(SettingId.ACTIVATE_TOKEN)
            if(!TextUtils.isEmpty(tmpacToken)){
                SettingsStore.reloadPrefs(appContext).setString(SettingId.ACTIVATE_OLD_TOKEN, tmpacToken)
                ActivateClient.getInstance().setToken("auth_token=${tmpacToken}")
            }
        }
        // Gives 0 on success, 2 only when the SDK message is exactly "no network connection", and
        // 1 for any other failure.
        val result = when {
            success -> ERROR_OK
            msg == "no network connection" -> ERROR_NO_NETWORK
            else -> ERROR_INTERNAL
        }
        cb.invoke(result)
    }

    private fun startWorker(context: Context) {
        val workerThread = HandlerThread("activator")
        workerThread.start()

        handler = Handler(workerThread.looper)

        initTokenProvider(context)
    }

    private fun initTokenProvider(context: Context) {
        tokenProvider = ActivateInfoProvider(context)
        ActivateClient.getInstance().init(tokenProvider!!, sdkCallback)
    }

    /**
     * Runs on the worker thread; startTime is read later to compute consume_time.
     */
    private fun startActivate(){
        startTime = SystemClock.elapsedRealtime()
        wwkk.log("Activator->activate start")
        val code = checkUpgrade()
        when (code) {
            0 -> wwkk.usage().record(AnalyticsEvents.getActivateRequest(), "new")
            1 -> wwkk.usage().record(AnalyticsEvents.getActivateRequest(), "upgrade")
        }

        // Must come before the SDK call so an upgrade request carries the old token.
        syncAuthToken(code)
        ActivateClient.getInstance().activate(appContext, code)
    }

    private fun checkUpgrade(): Int {
        //存在旧的auth_token时返回1（升级），否则返回0（新用户）
        return if (!TextUtils.isEmpty(SettingsStore.reloadPrefs(appContext).getString(SettingId.ACTIVATE_OLD_TOKEN))) 1 else 0
    }

    /**
     * Status 0 (new user) leaves the SDK token as it is.
     */
    private fun syncAuthToken(status: Int){
        if(status == 0){
            return
        }
        val oldAcToken = SettingsStore.reloadPrefs(appContext).getString(SettingId.ACTIVATE_OLD_TOKEN)
        ActivateClient.getInstance().setToken("auth_token=${oldAcToken}")
    }

    @Synchronized
    fun activate() {
        if (activating) {
            wwkk.log("Activator->activate isActivating return")
            return
        }

        activating = true

        // A delegate, when set, takes the place of the SDK request posted to the worker thread.
        val realDelegate = delegate
        if (realDelegate != null) {
            startTime = SystemClock.elapsedRealtime()
            wwkk.log("Activator->activate with delegate")
            realDelegate.activate(object : ActivateDelegate.DelegateCallback {
                override fun onSuccess(token: String, error: Int, devicePlatformExceptErrorToast: Boolean) {
                }

            })
        } else {
            handler!!.post { runActivate(this@Activator) }
        }
    }

    @Synchronized
    private fun onActivateFinished(token: String, errorCode: Int, errorMessage: String?) {

        // Scheduled on every result, success or failure, so activating stays true for 3000 ms
        // afterwards.
        handler!!.postDelayed(timeoutRunnable, REQUEST_INTERVAL.toLong())

        val params = HashMap<String, Any>()

        // An empty token is a failure; its error and elapsed time go to analytics.
        if (TextUtils.isEmpty(token)) {
            params["err_code"] = errorCode
            params["err_msg"] = errorMessage ?: ""
            params["consume_time"] = SystemClock.elapsedRealtime() - startTime
            wwkk.usage().record(AnalyticsEvents.getActivateTokenInvalid(), params)
            finishActivate(false, errorMessage)
        } else {
            val authToken = parseToken(token)
            val oldAuthToken = SettingsStore.reloadPrefs(appContext).getString(SettingId.ACTIVATE_OLD_TOKEN)

            wwkk.log("Activator->activate activateFinished: token received")
            wwkk.log("Activator->activate activateFinished: oldToken ${if (TextUtils.isEmpty(oldAuthToken)) "empty" else "present"}")
            params["token"] = authToken
            params["oldToken"] = oldAuthToken ?: ""
            params["isActivateComplete"] = activateComplete
            params["consume_time"] = SystemClock.elapsedRealtime() - startTime

            // A token counts as new only if it is non-empty and differs from ACTIVATE_OLD_TOKEN;
            // getting the same token again is recorded as invalid and reported as a failure.
            if (!TextUtils.isEmpty(authToken) && (authToken != oldAuthToken)) {
                wwkk.usage().record(AnalyticsEvents.getActivateFinish(), params)

                val version = Utils.getVersionCode(appContext)

                wwkk.log("Activator", "activateFinished version: $version")
                // The version, token and old token are all written so that isVersionChanged and
                // checkUpgrade agree on the next run.
                SettingsStore.reloadPrefs(appContext).setInt(SettingId.LAST_ACTIVATE_VERSION, version)
                SettingsStore.reloadPrefs(appContext).setString(SettingId.ACTIVATE_TOKEN, authToken)
                SettingsStore.reloadPrefs(appContext).setString(SettingId.ACTIVATE_OLD_TOKEN, authToken)

                SettingsStore.reloadPrefs(appContext).setLong("WKBASE_LAST_ACTIVATE_SUCCESS_TIME", System.currentTimeMillis())

                // Listeners run before the pending callback, so ActivateSuccessNotifier drains
                // ActivateHelper's queue first.
                notifyListeners(authToken)
                finishActivate(true)
            } else {
                params["err_code"] = errorCode
                params["err_msg"] = errorMessage ?: ""
                wwkk.usage().record(AnalyticsEvents.getActivateTokenInvalid(), params)
                finishActivate(false, errorMessage)
            }
        }
    }

    /**
     * Accepts a raw value or a cookie string. The token is stored only if it differs from
     * ActivateHelper.getToken. The SDK update and listener calls happen later on the worker
     * thread.
     */
    fun setToken(token: String) {
        val authToken = parseToken(token)
        if (!TextUtils.isEmpty(authToken) && authToken != ActivateHelper.getToken(wwkk.app())) { // only store the token if it is new
            SettingsStore.reloadPrefs(appContext).setInt(SettingId.LAST_ACTIVATE_VERSION, Utils.getVersionCode(appContext))
            SettingsStore.reloadPrefs(appContext).setString(SettingId.ACTIVATE_TOKEN, authToken)
            SettingsStore.reloadPrefs(appContext).setString(SettingId.ACTIVATE_OLD_TOKEN, authToken)

            handler!!.post {
                saveToken(authToken, this@Activator)
            }
        }
    }

    fun interface TokenCallback {
        fun onToken(token: String)
    }

    /**
     * Returns the auth_token value from a semicolon-separated cookie string, or the whole input if
     * no such pair is found, with double quotes removed. For example, a=1; auth_token="xyz" gives
     * xyz. By contrast, auth_token= has an empty value that the split drops, so it comes back
     * unchanged. Null or empty input gives an empty string.
     */
    private fun parseToken(tokenValue: String?): String {
        if (TextUtils.isEmpty(tokenValue)) {
            return ""
        }
        var token: String? = null
        val segments = tokenValue!!.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (seg in segments) {
            if (token != null) {
                break
            }
            // Everything after the first "=" is kept as the value, so
            // "auth_token=a=b" yields "a=b".
            val keyValue = seg.split("=", limit = 2).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (keyValue.size > 1) {
                val key = keyValue[0].trim { it <= ' ' }
                val value = keyValue[1].trim { it <= ' ' }
                if (key == "auth_token") {
                    token = value
                }
            }
        }
        if (token == null) {
            token = tokenValue
        }
        token = token.replace("\"", "")
        return token
    }

    companion object {
        private const val REQUEST_INTERVAL = 3000
        private const val ERROR_OK: Int = 0
        private const val ERROR_INTERNAL = 1
        private const val ERROR_NO_NETWORK = 2

        @Volatile
        private var instance: Activator? = null

        /**
         * Double-checked locking over the volatile instance; the context is used only when the
         * first instance is built.
         */
        fun getOrCreate(context: Context): Activator {
            var act = instance
            if (act == null) {
                synchronized(this) {
                    act = instance
                    if (act == null) {
                        act = Activator(context)
                        instance = act
                    }
                }
            }
            return act!!
        }

        /**
         * Shared by all instances and set the first time the SDK reports; it is sent with each
         * finished request's analytics.
         */
        private var activateComplete = false

        private fun onTokenAvailable(activator: Activator, result: ActivateResult?) {
            activateComplete = true
            wwkk.AppSdkRegistry.setInitStatus(wwkk.WKBaseInitStatus.COMPLETE)
            wwkk.log("Activator->activate onTokenAvailable ->${if (result?.token == null) "null" else "received"}")
            try {
                ServerLocator.saveActiveRegion(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Falls back to the SDK's current token when the result carries none; the result
            // itself must not be null.
            val token = result?.token ?: ActivateClient.getInstance().token

            activator.onActivateFinished(
                token, result!!.errorCode, result.errorMessage
            )
        }

        private fun onActivateTimeout(activator: Activator) {
            activator.setActivating(false)
        }

        private fun runActivate(activator: Activator) {
            activator.startActivate()
        }

        /**
         * Runs on the worker thread and gives the SDK the token in cookie form before notifying
         * listeners.
         */
        private fun saveToken(authToken: String, activator: Activator) {
            ActivateClient.getInstance().setToken("auth_token=${authToken}")
            activator.notifyListeners(authToken)
        }
    }

}
