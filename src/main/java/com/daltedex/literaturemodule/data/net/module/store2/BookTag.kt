package com.daltedex.literaturemodule.data.net.module.store2

/**
 * The book tag of the store's data; the same class as the one in book.store.v2.data.
 */
typealias BookTag = com.daltedex.literaturemodule.book.store.v2.data.BookTag
