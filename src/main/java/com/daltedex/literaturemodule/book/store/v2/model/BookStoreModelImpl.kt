package com.daltedex.literaturemodule.book.store.v2.model

/** The store page (StorePresenter) loads through the same book-city requests as each tab. */
typealias BookStoreModelImpl = StoreTabModel
