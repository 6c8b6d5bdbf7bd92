package com.daltedex.library.presenter.impl

import com.daltedex.library.presenter.base.BasePresenter

/** Presenter of the share screens; the sharing itself runs in their share view. */
class SharePresenter : BasePresenter()
