/*
 * Error handler that accepts a Throwable and ignores it, so failures are dropped.
 */
package com.daltedex.literaturemodule.welfare

object ThirdPartyClickGameError: Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
    }
}
