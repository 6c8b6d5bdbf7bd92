/*
 * Dismisses the dialog on any error except cancellation, which leaves it open.
 */
package com.daltedex.literaturemodule.coin

import java.util.concurrent.CancellationException

internal fun BookCoinPayDialog.onCheckFirstDiscountError(error: Throwable) {
    if (error !is CancellationException) {
        dismissAllowingStateLoss()
    }
}
