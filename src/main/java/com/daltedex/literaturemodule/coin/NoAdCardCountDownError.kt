/*
 * Error handler for the no-ad countdown that ignores every error.
 */
package com.daltedex.literaturemodule.coin

internal fun onNoAdCardCountDownError(error: Throwable) {
}
