package com.daltedex.library.mvp.model

import com.daltedex.library.base.contract.MvpPresenter

/** The model of screens whose presenter fetches nothing through a model of its own. */
open class DefaultModel : BaseModel(), MvpPresenter
