/*
 * Wraps the A/B test client as an ExperimentApi. init configures the client with the debug flag,
 * package name, device identifier, trust metadata and diversion list, then forwards activation
 * tokens to it. A token that is already saved is sent at once when the app is activated. Tokens
 * delivered later by the Activator listener go through the same empty-string guard.
 */
package com.dorvitec.business.experiment

import android.text.TextUtils
import com.cloud.sdk.abtest.ABTestClient
import com.dorvitec.business.func.record.activate.ActivateHelper
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.TrustMetaHolder
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class ExperimentManager private constructor() : ExperimentApi {
    companion object {
        @Volatile
        private var instance: ExperimentManager? = null

        fun onTokenReceived(manager: ExperimentManager, token:String) { manager.recordExperimentMark(token) }
        fun getInstance(): ExperimentManager? = instance

        fun setInstance(manager: ExperimentManager?) { instance = manager }
        fun ensureInstance() {
            val registry = wwkk.AppSdkRegistry
            if (getInstance() == null) {
                synchronized(this) {
                    if (getInstance() == null) {
                        setInstance(ExperimentManager())
                    }
                }
            }
            // Runs on every call, so each call to ensureInstance passes the same instance to
            // register again.
            registry.register(getInstance()!!)
        }
    }

    private var listener: ExperimentApi.OnInitializedListener? = null
    override fun getExperimentMark(): String = ABTestClient.getInstance().getExperimentMark()

    override fun init() {
        // Read before the client is initialized; tokens arriving after this point are handled by
        // the Activator listener added below.
        val savedToken = wwkk.getToken()

        ABTestClient.setDebug(wwkk.isDebug())
        val abTestConfig = wwkk.getConfig().getAbTestConfig()
        val autoTriggerDivs = abTestConfig?.autoTriggerDivs
        val divs = autoTriggerDivs ?: ArrayList()
        // When the config supplies a list, the baseline division is added to that list object
        // itself rather than to a copy.
        divs.add("DIV_BASELINE_EXP")

        ABTestClient.getInstance().initialize(wwkk.app(), wwkk.getConfig().getPackageName(),
            Utils.getIdentifier(wwkk.app().getApplicationContext()),
            TrustMetaHolder.getTrustMeta(), divs
        )

        if (listener != null) {
            listener!!.onInitialized()
        }
        listener = null
        val activator = Activator.getOrCreate(
            wwkk.app().getApplicationContext()
        )
        activator.addListener { token: String -> onTokenReceived(this@ExperimentManager, token) }

        // A null, empty or not-yet-activated saved token is skipped here.
        if(savedToken != null && savedToken.length > 0 && ActivateHelper.isActivated(wwkk.app())) {
            recordExperimentMark(savedToken)
        }
    }

    override fun addDivision(div: String) {
        // Wraps one division name in a single-item list for triggerDiversion.
        val list = ArrayList<String>()
        list.add(div)
        ABTestClient.getInstance().triggerDiversion(list)
    }

    override fun getParamValue(paramName: String, defaultValue: String): String =
        ABTestClient.getInstance().getParamValue(paramName, defaultValue)

    override fun isInExperiment(experimentName: String): Boolean =
        ABTestClient.getInstance().isExperimentHit(experimentName)

    private fun recordExperimentMark(token: String) {
        if (TextUtils.isEmpty(token)) {
            return
        }
        ABTestClient.getInstance().triggerTokenUpdate(token, ServerLocator.getActiveOperator())
    }
}
