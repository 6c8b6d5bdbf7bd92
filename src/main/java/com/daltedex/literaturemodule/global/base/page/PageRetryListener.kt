package com.daltedex.literaturemodule.global.base.page

/**
 * Told when the user asks an error page to load again.
 */
interface PageRetryListener {
    fun onRetry() = retry()

    /** The name some screens give the same action. */
    fun retry() {}
}
