package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.ShowCallback

/**
 * 可重置的 [ShowCallback] 回调包装
 *
 * 持有真实回调的引用并转发调用，
 * 调用 reset() 后清除该引用，之后的回调调用将被忽略。
 *
 * @param delegate 真实的回调实现
 */
class ResettableAdLoadCallback(private var delegate: ShowCallback?) : ShowCallback {

    /**
     * 转发到内部持有的 delegate 回调，
     * 如果已被重置则忽略调用。
     */
    override fun onShowResult() {
        delegate?.onShowResult()
    }

    /**
     * 重置回调，清除对 delegate 的引用
     */
    fun reset() {
        // After reset, later onShowResult() calls do nothing and this wrapper no longer holds the delegate.
        delegate = null
    }
}
