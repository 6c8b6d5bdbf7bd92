package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult

object NewBookRefreshSuccess : (WelfareBookResult?) -> Unit {
    override fun invoke(result: WelfareBookResult?) {
        // Null books clear the cached books.
        WelfareManager.books = result?.books
    }
}
