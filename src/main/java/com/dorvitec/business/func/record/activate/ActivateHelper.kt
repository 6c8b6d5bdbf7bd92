/*
 * Gates work on app activation. isActivated reports whether a stored token exists for the current
 * app version and, if not, starts activation through the shared Activator. Callers queue a
 * SuccessCallback with addCallback. The queue and one ActivateSuccessNotifier, registered as a
 * token listener, are shared with that notifier, which drains the queue when a token arrives; if
 * activation already holds, addCallback drains the queue itself.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import android.text.TextUtils
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.util.concurrent.CopyOnWriteArrayList

object ActivateHelper {
    @JvmStatic
    fun getInstance(): ActivateHelper = this

    /** Callers written against a singleton accessor reach the object through this. */
    val instance: ActivateHelper
        @JvmName("instanceValue") get() = this

    private var tokenCallback: Activator.TokenCallback? = null

    private var callbacks: CopyOnWriteArrayList<SuccessCallback>? = null

    internal fun getCallbacks() = callbacks

    private var tokenStrategy : ActivateStrategy? = null

    /**
     * Uses the strategy when one is set, otherwise the token persisted under ACTIVATE_TOKEN, which
     * may be null or empty before activation.
     */
    fun getToken(context: Context?): String? {
        return if (tokenStrategy != null) {
            tokenStrategy!!.getToken(context!!)
        } else {
            SettingsStore.getInstance().getString(SettingId.ACTIVATE_TOKEN)
        }
    }

    /**
     * A stored version of 0 means none was ever saved, so a fresh install is not treated as an
     * upgrade; e.g. stored 41 with current 42 gives true.
     */
    fun isVersionChanged(context: Context?): Boolean {
        val version = Utils.getVersionCode(context!!)
        val last = SettingsStore.reloadPrefs(context).getInt(SettingId.LAST_ACTIVATE_VERSION)
        return last != 0 && version != last
    }

    internal fun setTokenCallback(cb :Activator.TokenCallback?){
        tokenCallback = cb
    }

    /**
     * Without a strategy this has a side effect: an empty token or a changed version starts a new
     * activation and returns false for now.
     */
    fun isActivated(context: Context?) : Boolean {
        return tokenStrategy?.let {
            it.isActivated(context!!)
        } ?: run {
            if (TextUtils.isEmpty(getToken(context)) || isVersionChanged(context)) {
                // if the app upgraded, force a new activation
                val activator = Activator.getOrCreate(context!!)
                activator.activate()
                false
            } else {
                true
            }
        }
    }

    /**
     * 添加等待激活的回调
     * @param callBack 激活成功回调
     */
    @Synchronized
    fun addCallback(callBack: SuccessCallback?) {
        if (callBack == null) {
            return
        }
        val cbs = callbacks ?: CopyOnWriteArrayList<SuccessCallback>().also { callbacks = it }
        cbs.add(callBack)
        // At most one notifier is kept in tokenCallback, and addListener ignores duplicates, so
        // repeated calls register one listener.
        val callback = tokenCallback ?: ActivateSuccessNotifier().also { tokenCallback = it }
        val context = wwkk.app().applicationContext
        val activator = Activator.getOrCreate(context);
        activator.addListener(callback)
        // If not yet activated, this call also starts activation, and the queued callbacks then
        // wait for the notifier.
        if (isActivated(wwkk.app())) {
            activator.removeListener(callback)
            tokenCallback = null
            // The list is copy-on-write, so removing entries while iterating is allowed; the loop
            // runs over a snapshot.
            cbs.forEach {
                it.onSuccess()
                callbacks!!.remove(it)
            }
        }
    }

    /**
     * 移除该回调
     */
    @Synchronized
    fun removeCallback(callBack: SuccessCallback) : Boolean{
        return this.callbacks?.remove(callBack) ?: false
    }

    fun interface SuccessCallback {
        fun onSuccess()
    }

}
