/*
 * Abstract provider of the Context and the per-Region RegionInfo for ServerLocator. It also has
 * override hooks that default to no override. ServerLocator reads the five override getters only
 * while isOverrideEnabled returns true, and a null from any of them keeps the computed value.
 */
package com.dorvitec.business.locating

import android.content.Context

/**
 * Supplies the context, the per-region configuration and optional overrides for [ServerLocator].
 */
abstract class LocatingAssist {

    open fun isOverrideEnabled(): Boolean {
        return false
    }

    open fun getRegionOverride(): Int? {
        return null
    }

    open fun getOperatorOverride(): String? {
        return null
    }

    open fun getRegionCodeOverride(): String? {
        return null
    }

    open fun getServerOverride(region: Region): String? {
        return null
    }

    open fun getLocaleOverride(region: Region): String? {
        return null
    }

    abstract fun getContext(): Context

    abstract fun getRegionConfig(param: Region): RegionInfo
}
