package com.dorvitec.business.func.fluyt

import com.dorvitec.business.wwkk

/** Whether ads may be requested and shown now: the ad slots' placement strategy is the default one. */
class BootChecker {
    val isAllowed: Boolean
        get() {
            val slots = wwkk.AppSdkRegistry.find(BootCallbacks::class.java) ?: return false
            return slots.getPlacementStrategy() == BootCallbacks.getPlacementKey()
        }
}
