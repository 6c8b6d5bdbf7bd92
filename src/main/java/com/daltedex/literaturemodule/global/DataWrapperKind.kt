package com.daltedex.literaturemodule.global

/**
 * What a DataWrapper holds, so that list adapters can pick the row type.
 */
enum class DataWrapperKind {
    Choice,
    ReadingRecord,
    BookList,
    BookListImg,
    BookListBook,
    BookListCall
}
