/*
 * Holds one category query's filters, page number, tab-switch flag and tag ids, and each getter
 * below only returns a constructor value under another name.
 */
package com.daltedex.literaturemodule.book.category.activate

/**
 * Because tags is a LongArray, the generated equals and hashCode compare it by identity, so beans
 * with the same tag contents are unequal.
 */
data class CategoryQueryBean(
    val gender: Int,
    val classificationId: Int,                   // 根据类别分
    val wordsNum: Int,                      // 根据总字数分
    val bookIsFinished: Int,                 // 是否包含完结
    val sortTitle: Int,
    val page: Int,
    val switch: Boolean,
    val tags: LongArray
) {
    // The names the category presenter reads the query by.
    val sex: Int get() = gender
    val categoryId: Int get() = classificationId
    val wordNumType: Int get() = wordsNum
    val finishType: Int get() = bookIsFinished
    val filterType: Int get() = sortTitle
    val pageIndex: Int get() = page
    val changeTab: Boolean get() = switch
}
