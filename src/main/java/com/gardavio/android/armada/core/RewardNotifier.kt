/*
 * When run, passes one reward to the material's current progress listener, or does nothing if none
 * is set.
 */
package com.gardavio.android.armada.core

internal class RewardNotifier(material: RewardedMaterial, value: Float, type: String) : () -> Unit {

    private val myMaterial = material
    private val rewardValue = value
    private val rewardingType = type

    override fun invoke() {
        RewardedMaterial.getListener(myMaterial)?.onProgress(rewardValue, rewardingType)
    }
}
