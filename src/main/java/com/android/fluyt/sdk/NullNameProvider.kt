/*
 * Error info whose name is always null; AdModuleRegistry.getAdInfo returns it.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.AdErrorInfo

class NullNameProvider : AdErrorInfo {
    override fun getErrorName(): String? = null
}
