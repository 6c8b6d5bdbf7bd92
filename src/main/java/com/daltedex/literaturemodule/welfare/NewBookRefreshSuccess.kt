package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult

object NewBookRefreshSuccess : (WelfareBookResult) -> Unit {
    override fun invoke(result: WelfareBookResult) {
        // Null books pass null on to setPackageNames.
        WelfareManager.setPackageNames(result.books?.toMutableList())
    }
}
