/*
 * Creates a new WelfareService on every invocation, with no caching here.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.welfare.api.WelfareService

internal object WelfareServiceFactory : () -> WelfareService {
    override operator fun invoke(): WelfareService {
        return WelfareService()
    }
}
