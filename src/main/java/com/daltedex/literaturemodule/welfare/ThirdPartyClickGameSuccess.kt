/*
 * Success handler that receives Unit and does nothing with it.
 */
package com.daltedex.literaturemodule.welfare

object ThirdPartyClickGameSuccess: Function1<Unit, Unit> {
    override fun invoke(result: Unit) {
    }
}
