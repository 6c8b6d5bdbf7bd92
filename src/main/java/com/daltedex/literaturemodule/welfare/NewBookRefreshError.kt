/*
 * Serves as the error handler for the new-book refresh and takes no action on any error.
 */
package com.daltedex.literaturemodule.welfare

object NewBookRefreshError : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // Errors are ignored.
    }
}
