package com.daltedex.literaturemodule.user.account.login

/** The login screens name their presenter LoginPresenter2; it is the first commit's ILoginPresenter. */
typealias LoginPresenter2 = ILoginPresenter
