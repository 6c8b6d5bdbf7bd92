package com.daltedex.literaturemodule.coin

import java.util.concurrent.CancellationException

internal fun BookCoinPayDialog.onCheckFirstDiscountError(it: Throwable) {
    // A cancelled job is a deliberate stop, so the dialog stays open.
    if (it !is CancellationException) {
        dismissAllowingStateLoss()
    }
}
