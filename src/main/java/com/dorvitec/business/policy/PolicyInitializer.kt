/*
 * Registers one shared PolicyInitializer with wwkk.AppSdkRegistry. Its init sets the consent
 * holder from the debug flag, then starts PrivacyPolicyHelper with a new PolicyBridge.
 */
package com.dorvitec.business.policy

import com.garsalia.components.info.PrivacyPolicyHelper
import com.garsalia.components.info.util.ConsentHolder
import com.dorvitec.business.wwkk

class PolicyInitializer private constructor() : PolicyModule {
    override fun init() {
        // Consent is set to true only when wwkk.isDebug() returns true.
        ConsentHolder.instance.setConsented(wwkk.isDebug())
        PrivacyPolicyHelper.Companion.init(wwkk.getContext(), PolicyBridge())
    }

    companion object {
        @Volatile
        private var instance: PolicyInitializer? = null

        fun register() {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = PolicyInitializer()
                    }
                }
            }
            // Runs on every call to register, not only on the first.
            wwkk.AppSdkRegistry.register(instance!!)
        }
    }
}
