/*
 * Invoking it registers a listener on the given user-info handler; each change then looks up the
 * reading-welfare view by id and refreshes it.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import com.daltedex.dialer.base.account.user.UserInfoChangeHandler
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.view.ReadWelfareView

/** 用户信息回调触发时刷新阅读福利挂件 */
internal class InitListener1(private val activity: ReaderActivity) :
    (UserInfoChangeHandler) -> Unit {
    override fun invoke(handler: UserInfoChangeHandler) {
        handler.setOnInfoChanged {
            activity.findViewById<ReadWelfareView>(R.id.view_read_welfare).refresh()
        }
    }
}
