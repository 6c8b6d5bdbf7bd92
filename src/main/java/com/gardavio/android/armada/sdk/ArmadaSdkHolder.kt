/*
 * Keeps one lazily created, synchronized ArmadaSdkHolder in its companion.
 */
package com.gardavio.android.armada.sdk

class ArmadaSdkHolder {
    companion object {
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ArmadaSdkHolder() }
    }
}
